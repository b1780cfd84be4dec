/*
 * Runs the reporting jobs on a statistics directory, doing the part of the host agent that is
 * not here: it creates the repository (the file stats.repository in the directory), the metrics
 * with their collector listeners and the preferences, then carries out one command a line from
 * standard input. A wrong command or a missing argument prints the usage line and exits with 2.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserController;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.DailyStatType;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.MigrationHelper;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;

public class Main {

  /**
   * Printed to standard error by exitWithUsage, both when the argument count is wrong and when run
   * rejects a line.
   */
  static final String USAGE = "usage: Main <statistics-dir>, then a command a line: startup | reload <module>... | "
      + "remote-sync | heartbeat | item <type> <key> <value> | migrate | metrics | stats-message | register";

  private final File dir;
  /**
   * One clock shared by the metrics, the migration and the day arithmetic below, so that all of
   * them agree on day ids.
   */
  private final StatisticsTime time = new StatisticsTime();
  private final StatisticsRepositoryImpl repository;
  private final RepositoryMetricsStatistics metrics;
  private final Preferences prefs;
  private final UserMetadata user = new UserMetadata();
  private final JRebelMetadata agent = new JRebelMetadata();

  Main(File dir) {
    this.dir = dir;
    // The repository is built before the metrics because the metrics take it as an argument.
    repository = new StatisticsRepositoryImpl(new File(dir, "stats.repository"));
    metrics = new RepositoryMetricsStatistics(dir, repository, time);
    metrics.initStatsListeners();
    prefs = PreferencesFactory.getInstance(dir);
    // System.getProperty gives null when user.name is unset, and the metadata then carries null.
    user.rebelUser = System.getProperty("user.name");
  }

  public static void main(String[] args) throws Exception {
    // Exactly one argument, the statistics directory, is accepted.
    if (args.length != 1) {
      exitWithUsage();
    }
    File dir = new File(args[0]);
    // The directory is created first so that a new path can be given.
    dir.mkdirs();
    Main main = new Main(dir);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    // Input is read until it ends, one command per line.
    for (String line; (line = in.readLine()) != null; ) {
      // Trimming and splitting on runs of whitespace turn "  reload a   b" into {"reload", "a",
      // "b"}. Blank lines carry out no command but still reach updateAppInfo below.
      if (!line.isBlank() && !main.run(line.trim().split("\\s+"))) {
        exitWithUsage();
      }
      // The host saves the application size now and then; it is saved from 5 minutes after start.
      main.metrics.updateAppInfo();
    }
  }

  /**
   * Exits with status 2 and does not return.
   */
  private static void exitWithUsage() {
    System.err.println(USAGE);
    System.exit(2);
  }

  /** Carries out one command; false when the command or its arguments are wrong. */
  boolean run(String[] words) throws Exception {
    // words always has at least one element, because main passes only trimmed non-blank lines.
    String command = words[0];
    // reload and item take arguments, so they are handled before the one-word check below.
    if (command.equals("reload")) {
      if (words.length < 2) {
        return false;
      }
      // Every word after the command is passed on, so "reload a b" gives {"a", "b"}.
      metrics.writeReload(Arrays.copyOfRange(words, 1, words.length), false);
      return true;
    }
    if (command.equals("item")) {
      if (words.length != 4) {
        return false;
      }
      // The item goes to the collector factory's shared instance rather than straight to the
      // metrics, with words 1 to 3 as type, key and value.
      StatisticsCollectorFactory.getInstance().addItem(words[1], words[2], words[3]);
      return true;
    }
    // Every other command takes no argument, so "startup now" is rejected.
    if (words.length != 1) {
      return false;
    }
    switch (command) {
      case "startup":
        metrics.writeStartup(false);
        return true;
      case "remote-sync":
        metrics.writeRemoteSync();
        return true;
      case "heartbeat":
        metrics.writeHeartbeat();
        return true;
      case "migrate":
        // The host migrates only where the legacy reload log is.
        if (new File(dir, "javarebel.stats").exists()) {
          // Migration works on the same repository and clock as the other commands.
          new MigrationHelper(repository, dir, time).migrate();
        } else {
          System.out.println("nothing to migrate: " + dir + " holds no javarebel.stats");
        }
        return true;
      case "metrics":
        printMetrics();
        return true;
      case "stats-message":
        printStatsMessage();
        return true;
      case "register":
        BrowserController browser = new BrowserController(prefs, user);
        browser.init(false);
        // The empty braces make an anonymous subclass of StatisticsMessage for the Register type.
        browser.sendMessage(new StatisticsMessage(MessageType.Register, Licensing.getLicenseInfo(), user, agent, metrics) {});
        return true;
      default:
        return false;
    }
  }

  private void printMetrics() {
    // One timestamp bounds both total counts, so they are taken at the same moment.
    long now = time.getCurrentTimestamp();
    int redeploysLast30Days = metrics.getRedeployCountLast30Days();
    System.out.println("history-length-in-days: " + metrics.getHistoryLengthInDays());
    System.out.println("redeploy-count-last-30-days: " + redeploysLast30Days);
    System.out.println("redeploy-count-last-365-days: " + metrics.getRedeployCountLast365Days());
    System.out.println("total-redeploy-count: " + metrics.getTotalRedeployCount(now));
    System.out.println("remote-sync-count-last-30-days: " + metrics.getRemoteSyncCountLast30Days());
    System.out.println("total-remote-sync-count: " + metrics.getTotalRemoteSyncCount(now));
    // Multiplying by a float keeps the fraction: 120 reloads at 30 s each is 3600 s, or 1.0 hours.
    System.out.println("hours-saved-last-30-days: "
        + redeploysLast30Days * metrics.getRedeployLengthInSeconds() / 3600f);
    for (String[] container : metrics.getUsedContainers()) {
      System.out.println("used-container: " + container[0] + " " + container[1]);
    }
    // A null start date is passed, and startOfTomorrow sets the end.
    for (Daily day : metrics.getDailyStatistics(null, startOfTomorrow())) {
      System.out.println("day " + day.getDate() + ": startups " + day.getStartupCount()
          + ", reloads " + day.getStat(DailyStatType.RELOAD)
          + ", time saved by deploy " + day.getAverageTimeSavedByDeploy()
          + " s, by restart " + day.getAverageTimeSavedByStart() + " s, properties " + day.getProperties());
    }
    // The repository's own dump comes last, after the derived figures.
    System.out.println(repository.toHumanReadableString());
  }

  /** The end of the day lists, so that they take today in. */
  private long startOfTomorrow() {
    // The first millisecond of the next UTC day: day id 20000 gives 20001 × 86400000 =
    // 1728086400000.
    return time.getUTCTimeFromDayId(time.getCurrentDayId() + 1);
  }

  /** Builds the Stats message of the latest day with statistics and prints its properties. */
  private void printStatsMessage() {
    long now = time.getCurrentTimestamp();
    // The epoch date as the start takes in every recorded day.
    List<Daily> days = metrics.getDailyStatistics("1970-01-01", startOfTomorrow());
    if (days.isEmpty()) {
      System.out.println("no statistics recorded");
      return;
    }
    // Startups are summed over all days, while only one day goes into the message.
    long startups = 0;
    for (Daily day : days) {
      startups += day.getStartupCount();
    }
    // The last day of the list is passed as the day.
    StatsMessage message = new StatsMessage(Licensing.getLicenseInfo(), days.get(days.size() - 1),
        metrics.getUsedContainers(), metrics.getTotalRedeployCount(now), startups, user, agent, prefs, metrics,
        false, new HashMap<String, Object>());
    // Properties print as key=value in the order the message's map hands them out.
    for (Map.Entry<String, Object> property : message.getProperties().entrySet()) {
      System.out.println(property.getKey() + "=" + property.getValue());
    }
  }
}
