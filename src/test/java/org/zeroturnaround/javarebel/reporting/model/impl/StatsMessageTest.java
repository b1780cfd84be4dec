/*
 * Builds StatsMessage property maps from one day of real repository statistics and checks the
 * values, their Java types and which keys appear. Two messages are built against the same
 * preferences, so the test also covers the flag that only the first one carries.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;

public class StatsMessageTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void propertiesCarryLicenceUsageAndFirstFlag() throws Exception {
    File dir = tmp.getRoot();
    StatisticsTime time = new StatisticsTime();
    RepositoryMetricsStatistics metrics =
        new RepositoryMetricsStatistics(dir, new StatisticsRepositoryImpl(new File(dir, "stats")), time);
    metrics.writeStartup(false);
    metrics.writeReload(new String[] { "web" }, false);
    metrics.writeReload(new String[] { "web" }, false);
    // The end day is excluded, so an end one day ahead makes today the first entry.
    Daily today = metrics.getDailyStatistics(null, time.getCurrentTimestamp() + 24 * 60 * 60 * 1000L).get(0);
    Preferences prefs = PreferencesFactory.getInstance(dir);
    UserMetadata user = new UserMetadata();
    user.ide = "IntelliJ IDEA";

    Map<String, Object> first = message(today, metrics, prefs, user, new String[][] { { "TOMCAT", "9.0" } });
    // Value types matter because assertEquals compares objects. The 30-day count is a String, the
    // reload and startup counts are Integers, and the ratio is a Double: 2 reloads over 1 startup
    // give 2.0.
    assertEquals("2", first.get("redeploy-count-last-30-days"));
    assertEquals(2, first.get("reload.count"));
    assertEquals(1, first.get("startup.count"));
    assertEquals(2.0, first.get("reloads-per-startup"));
    assertEquals("EVALUATION", first.get("license-type"));
    // The IDE name given as IntelliJ IDEA is reported in a short lowercase form.
    assertEquals("intellij", first.get("ide"));
    assertEquals("ide", first.get("startup-mode"));
    assertEquals("restarting", first.get("development-pattern"));
    // The day is reported as a UTC range, from its first to its last millisecond.
    assertEquals(today.getDate() + "T00:00:00.000Z", first.get("stats.for-date"));
    assertEquals(today.getDate() + "T23:59:59.999Z", first.get("timestamp"));
    assertEquals("agent", first.get("stats.sent-by"));
    // Entries of the extra map passed to the constructor appear unchanged among the properties.
    assertEquals("extra", first.get("extra"));
    assertEquals(true, first.get("stats.is-first"));

    // Same day, metrics and preferences, but no containers.
    Map<String, Object> second = message(today, metrics, prefs, user, new String[0][]);
    // Only the first message built for these preferences carries the is-first flag. This one also
    // lacks the development-pattern key entirely instead of holding null.
    assertNull(second.get("stats.is-first"));
    assertFalse(second.containsKey("development-pattern"));
  }

  private static Map<String, Object> message(Daily daily, RepositoryMetricsStatistics metrics, Preferences prefs,
                                             UserMetadata user, String[][] containers) {
    return new StatsMessage(Licensing.getLicenseInfo(), daily, containers, 2, 1, user, new JRebelMetadata(), prefs,
        metrics, false, Collections.<String, Object>singletonMap("extra", "extra")).getProperties();
  }
}
