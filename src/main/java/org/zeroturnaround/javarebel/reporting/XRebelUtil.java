/*
 * What the preferences hold about the XRebel agent running beside this one.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class XRebelUtil {

  public static final String XREBEL_VERSION = "xrebel.version";

  /** The XRebel version under "xrebel.version" when one is stored, else an empty map. */
  public static Map<String, String> getXRebelStats(Preferences prefs) {
    Map<String, String> stats = new LinkedHashMap<String, String>();
    String version = prefs.get(XREBEL_VERSION);
    if (version != null) {
      stats.put(XREBEL_VERSION, version);
    }
    return stats;
  }
}
