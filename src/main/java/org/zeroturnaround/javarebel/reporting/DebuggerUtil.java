/*
 * The debugger use that DebuggerStatsListener stored, for the Stats message.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.stats.DebuggerStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.PreferenceStatsListener;

public class DebuggerUtil {

  /** Keyed "debugger.<key>"; empty when nothing was heard. */
  public static Map<String, String> getDebuggerStats(Preferences prefs) {
    return PreferenceStatsListener.getReported(prefs, DebuggerStatsListener.TYPE);
  }
}
