/*
 * Reports when the first reload happened, once: in the first Stats message built after it.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class FirstReloadUtil {

  static final String FIRST_RELOAD_SENT = "reload.first-time.sent";

  /**
   * "reload.first-time" as a UTC time while it has not been sent and a first reload is known;
   * building it marks it sent in the preferences.
   */
  public static Map<String, String> createPropertiesForStatsMessage(MetricsStatistics statistics, Preferences prefs) {
    Map<String, String> properties = new LinkedHashMap<String, String>();
    long firstReload = statistics.getFirstSavedRedeploy();
    if (firstReload > 0 && prefs.get(FIRST_RELOAD_SENT) == null) {
      properties.put("reload.first-time", StatisticsMessage.toUtcTimeString(firstReload));
      prefs.put(FIRST_RELOAD_SENT, "true");
    }
    return properties;
  }
}
