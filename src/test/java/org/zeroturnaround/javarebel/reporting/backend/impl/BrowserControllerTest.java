/*
 * Checks which pages BrowserController opens for statistics and register messages. Pages are seen
 * through the log file named by the BROWSER_STUB_LOG environment variable, one URL per line.
 * Opening is not awaited, so tests poll that log with awaitOpened and then pause before asserting
 * that no extra URL arrived.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;

public class BrowserControllerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The URLs that the browser stand-in (stubs/xdg-open, on the tests' PATH) was given so far. */
  public static List<String> openedUrls() throws Exception {
    // BROWSER_STUB_LOG must be set; a log file that does not exist yet means no URL has been
    // opened.
    File log = new File(System.getenv("BROWSER_STUB_LOG"));
    return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
  }

  /** Waits for the browser process that openURL starts and does not wait for. */
  public static List<String> awaitOpened(int count) throws Exception {
    // Polls every 50 ms for at most 200 rounds, about ten seconds, then returns the log as it is.
    // The result may still hold fewer than count URLs, and callers assert on it.
    for (int i = 0; i < 200 && openedUrls().size() < count; i++) {
      Thread.sleep(50);
    }
    return openedUrls();
  }

  private ReportMessage message(MessageType type, File dir, UserMetadata user) {
    // Each message gets a fresh metrics view over a repository file named stats in the given
    // directory.
    RepositoryMetricsStatistics metrics =
        new RepositoryMetricsStatistics(dir, new StatisticsRepositoryImpl(new File(dir, "stats")), new StatisticsTime());
    // The empty braces make an anonymous subclass of StatisticsMessage carrying the given message
    // type.
    return new StatisticsMessage(type, Licensing.getLicenseInfo(), user, new JRebelMetadata(), metrics) {};
  }

  @Test
  public void registerOpensTheRegisterPageOnce() throws Exception {
    File dir = tmp.newFolder();
    UserMetadata user = new UserMetadata();
    BrowserController browser = new BrowserController(PreferencesFactory.getInstance(dir), user);
    browser.init(false);
    // The log is shared across tests, so only URLs after this count belong to this test.
    int before = openedUrls().size();

    // A Stats message opens nothing, and of the two Register messages only one may open a page.
    browser.sendMessage(message(MessageType.Stats, dir, user));
    browser.sendMessage(message(MessageType.Register, dir, user));
    browser.sendMessage(message(MessageType.Register, dir, user));

    List<String> opened = awaitOpened(before + 1);
    // Gives a wrongly started second process time to reach the log before the exact count is
    // checked.
    Thread.sleep(200);
    assertEquals(before + 1, openedUrls().size());
    String url = opened.get(before);
    assertTrue(url, url.startsWith("https://api.vendor.example/event/jrebel/?guid="));
    // The license type comes from Licensing.getLicenseInfo, which reports EVALUATION.
    assertTrue(url, url.contains("&license-type=EVALUATION&"));
  }

  @Test
  public void withoutUsageReportingTheThankYouPageOpens() throws Exception {
    File dir = tmp.newFolder();
    BrowserController browser = new BrowserController(PreferencesFactory.getInstance(dir), new UserMetadata());
    browser.init(true);
    int before = openedUrls().size();
    // The property is set after init, so this expectation holds only if the setting is read when
    // the message is sent. It is cleared in finally so later tests see the default.
    System.setProperty(BrowserController.PROPERTY_USAGE_REPORTING, "false");
    try {
      browser.sendMessage(message(MessageType.Register, dir, new UserMetadata()));
    } finally {
      System.clearProperty(BrowserController.PROPERTY_USAGE_REPORTING);
    }
    assertEquals("https://www-staging.vendor.example/software/jrebel/download/thank-you-for-using-jrebel/?ide=standalone",
        awaitOpened(before + 1).get(before));
  }
}
