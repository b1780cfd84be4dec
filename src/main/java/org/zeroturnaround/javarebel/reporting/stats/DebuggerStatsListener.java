/*
 * Stores the debugger items that the collector reports in the preferences.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class DebuggerStatsListener extends PreferenceStatsListener {

  public static final String TYPE = "debugger";

  public DebuggerStatsListener(Preferences prefs) {
    super(prefs, TYPE);
  }
}
