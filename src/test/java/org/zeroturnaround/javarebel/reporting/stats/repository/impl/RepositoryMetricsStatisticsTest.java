/*
 * Exercises RepositoryMetricsStatistics over a real repository file. Writes made under a movable
 * clock must show up in the counters, the history length and the per-day list once a fresh
 * instance reloads the file. Items posted to the process-wide StatisticsCollector must reach both
 * the daily statistics and the preferences in the directory. The Clock subclass lets a test place
 * writes on chosen days without waiting.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.DailyStatType;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

public class RepositoryMetricsStatisticsTest {

  private static final long DAY = 24 * 60 * 60 * 1000L;

  /** A clock the test moves. */
  static class Clock extends StatisticsTime {
    /**
     * Starts at the real time; tests overwrite or advance it before writing.
     */
    long now = System.currentTimeMillis();

    @Override
    public long getCurrentTimestamp() {
      return now;
    }
  }

  /**
   * Listeners stay registered with the process-wide collector, so their directories must outlive
   * the test: they are made under target/ and left there.
   */
  public static File listenerDir() throws Exception {
    // Each call makes a new run directory under target/listener-dirs, creating the parent on first
    // use.
    return Files.createTempDirectory(Files.createDirectories(Paths.get("target", "listener-dirs")), "run").toFile();
  }

  @Test
  public void writesShowInCountsHistoryAndDays() throws Exception {
    Clock clock = new Clock();
    // Noon of UTC day 20000, well away from both day borders.
    clock.now = 20000 * DAY + DAY / 2;
    File dir = listenerDir();
    File file = new File(dir, "stats");
    RepositoryMetricsStatistics metrics = new RepositoryMetricsStatistics(dir, new StatisticsRepositoryImpl(file), clock);
    metrics.writeStartup(false);
    metrics.writeReload(new String[] { "web", "shop" }, false);
    // A null module list is accepted and still counted as a reload.
    metrics.writeReload(null, false);
    // Moves to day 20002, leaving day 20001 without statistics.
    clock.now += 2 * DAY;
    metrics.writeReload(new String[] { "web" }, false);
    metrics.writeRemoteSync();
    metrics.writeHeartbeat();

    // Dates are UTC days in any default zone.
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try {
      // A fresh instance built under another default zone must read the same data back from the
      // file.
      metrics = new RepositoryMetricsStatistics(dir, new StatisticsRepositoryImpl(file), clock);
    } finally {
      TimeZone.setDefault(zone);
    }
    // All three reloads fall within 30 days; at the earlier time only the two of day 20000 count.
    assertEquals(3, metrics.getRedeployCountLast30Days());
    assertEquals(3, metrics.getTotalRedeployCount(clock.now));
    assertEquals(2, metrics.getTotalRedeployCount(clock.now - 2 * DAY));
    assertEquals(1, metrics.getRemoteSyncCountLast30Days());
    // The heartbeat written last resets the count since the heartbeat to 0.
    assertEquals(0, metrics.getRedeployCountThisHeartbeatInterval());
    // Days 20000 to 20002 inclusive give 3, even though day 20001 is empty.
    assertEquals(3, metrics.getHistoryLengthInDays());

    // The end day is left out, and days without statistics are skipped.
    List<Daily> days = metrics.getDailyStatistics("2024-10-04", clock.now);
    // This range covers days 20000 and 20001, and 20001 holds nothing, so one entry remains; one
    // more day adds day 20002.
    assertEquals(1, days.size());
    Daily first = days.get(0);
    assertEquals("2024-10-04", first.getDate());
    assertEquals(1, first.getStartupCount());
    assertEquals(2, first.getStat(DailyStatType.RELOAD));
    assertTrue(first.getStat(DailyStatType.MAX_HEAP_SIZE) > 0);
    assertEquals(2, metrics.getDailyStatistics("2024-10-04", clock.now + DAY).size());
    // A start date not in the yyyy-MM-dd form yields an empty list rather than an exception.
    assertTrue(metrics.getDailyStatistics("04.10.2024", clock.now).isEmpty());
  }

  @Test
  public void collectorItemsReachMetricsAndPreferences() throws Exception {
    Clock clock = new Clock();
    // App size is saved from 5 minutes after the listener's start on, which is real time; the
    // clock is set past it before any write, so all writes fall on one day even near midnight.
    clock.now += 6 * 60 * 1000;
    File dir = listenerDir();
    RepositoryMetricsStatistics metrics =
        new RepositoryMetricsStatistics(dir, new StatisticsRepositoryImpl(new File(dir, "stats")), clock);
    // Registers listeners on the collector that the following addItem calls feed.
    metrics.initStatsListeners();
    StatisticsCollector collector = StatisticsCollectorFactory.getInstance();
    collector.addItem("property", "plugin:name", "spring:5");
    collector.addItem("server", "tomcat", "started");
    collector.addItem("module", "web", "true:4000");
    collector.addItem("module", "web", "true:2000");
    collector.addItem("container", "TOMCAT", "9.0");
    collector.addItem("container", "JETTY", "12");
    collector.addItem("debugger", "jdwp", "true");
    collector.addItem("spring", "version", "6.1");
    collector.addItem("jvm-language", "kotlin", "2.0");
    collector.addItem("app-size", "com.example.A", "");
    collector.addItem("app-size", "com.example.B", "");
    // The classes are saved once none have come since the last save.
    metrics.updateAppInfo();
    metrics.updateAppInfo();

    Daily today = metrics.getDailyStatistics(null, clock.now + DAY).get(0);
    // The colons in the property's name and value are stored as underscores.
    assertEquals("spring_5", today.getProperties().get("plugin_name"));
    // Two distinct app-size classes give a reloadable class count of 2.
    assertEquals(2, today.getStat(DailyStatType.RELOADABLE_CLASSES));
    assertTrue(today.getStat(DailyStatType.MAX_MEMORY_USED) > 0);
    // The module timings 4000 and 2000 average 3000, which is reported as 3.
    assertEquals(3, today.getAverageTimeByDeploy());
    assertEquals("redeploying", today.getDevelopmentPattern());
    // Used containers keep the order they were added in, each as a name and version pair.
    assertArrayEquals(new String[][] { { "TOMCAT", "9.0" }, { "JETTY", "12" } }, metrics.getUsedContainers());

    Preferences prefs = PreferencesFactory.getInstance(dir);
    // Debugger, Spring and JVM language items are stored in the preferences under keys prefixed
    // with their item type.
    assertEquals("true", DebuggerUtil.getDebuggerStats(prefs).get("debugger.jdwp"));
    assertEquals("6.1", SpringStatsListener.getSpringStats(prefs).get("spring.version"));
    assertEquals("2.0", JVMLanguageStatsListener.getJvmLangStats(prefs).get("jvm-language.kotlin"));
    metrics.clearUsedContainers();
    assertEquals(0, metrics.getUsedContainers().length);
  }
}
