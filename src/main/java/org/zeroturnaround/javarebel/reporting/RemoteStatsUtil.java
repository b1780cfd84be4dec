/*
 * What the preferences hold about the remote servers that the IDE synchronises with.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class RemoteStatsUtil {

  /**
   * "remote.latest-sync" as a UTC time when a sync is stored, and "remote.server-version" when
   * one is stored; empty when neither is.
   */
  public static Map<String, Object> getStats(PreferenceAdapterFactory prefs) {
    Map<String, Object> stats = new LinkedHashMap<String, Object>();
    long latestSync = prefs.getLongPref("remote.latest-sync", 0L).getValue();
    if (latestSync > 0L) {
      stats.put("remote.latest-sync", StatisticsMessage.toUtcTimeString(latestSync));
    }
    StringPreference serverVersion = prefs.getStringPref("remote.server-version", null);
    if (serverVersion.isPresent()) {
      stats.put("remote.server-version", serverVersion.getValue());
    }
    return stats;
  }
}
