/*
 * Stores the spring items that the collector reports in the preferences.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class SpringStatsListener extends PreferenceStatsListener {

  static final String TYPE = "spring";

  public SpringStatsListener(Preferences prefs) {
    super(prefs, TYPE);
  }

  /** What was heard, keyed "spring.<key>", for the Stats message. */
  public static Map<String, String> getSpringStats(Preferences prefs) {
    return getReported(prefs, TYPE);
  }
}
