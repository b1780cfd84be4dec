/*
 * Stores the jvm-language items that the collector reports in the preferences.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class JVMLanguageStatsListener extends PreferenceStatsListener {

  static final String TYPE = "jvm-language";

  public JVMLanguageStatsListener(Preferences prefs) {
    super(prefs, TYPE);
  }

  /** What was heard, keyed "jvm-language.<key>", for the Stats message. */
  public static Map<String, String> getJvmLangStats(Preferences prefs) {
    return getReported(prefs, TYPE);
  }
}
