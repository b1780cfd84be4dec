/*
 * Keeps the application servers that the collector reports as "container" items (key: name,
 * value: version) in the preferences, so the next run still knows them.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollector.ItemAddedListener;
import org.zeroturnaround.javarebel.preferences.Preferences;

public class UsedContainerManager {

  private static final String TYPE = "container";

  private final Preferences prefs;

  public UsedContainerManager(Preferences prefs) {
    this.prefs = prefs;
  }

  public ItemAddedListener createListener() {
    return new PreferenceStatsListener(prefs, TYPE);
  }

  /** Rows of {name, version}, in the order the servers were first reported. */
  public String[][] getUsedContainers() {
    Map<String, String> containers = PreferenceStatsListener.getStored(prefs, TYPE);
    String[][] rows = new String[containers.size()][];
    int i = 0;
    for (Map.Entry<String, String> container : containers.entrySet()) {
      rows[i++] = new String[] { container.getKey(), container.getValue() };
    }
    return rows;
  }

  public void clearUsedContainers() {
    prefs.remove(PreferenceStatsListener.preferenceKey(TYPE));
  }
}
