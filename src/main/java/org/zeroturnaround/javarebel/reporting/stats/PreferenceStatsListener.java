/*
 * Keeps what the collector reports for one item type in the preferences, so later runs and
 * reports see it: every key heard with its latest value, in the order first heard, stored under
 * the preference "stats.<type>" as form-encoded key=value pairs joined by '&'.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollector.ItemAddedListener;
import org.zeroturnaround.javarebel.preferences.Preferences;

public class PreferenceStatsListener implements ItemAddedListener {

  private final Preferences prefs;
  private final String type;

  PreferenceStatsListener(Preferences prefs, String type) {
    this.prefs = prefs;
    this.type = type;
  }

  @Override
  public synchronized void itemAdded(String key, String value) {
    Map<String, String> stored = getStored(prefs, type);
    stored.put(key, value);
    StringBuilder pairs = new StringBuilder();
    for (Map.Entry<String, String> entry : stored.entrySet()) {
      if (pairs.length() > 0) {
        pairs.append('&');
      }
      pairs.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
    }
    prefs.put(preferenceKey(type), pairs.toString());
  }

  @Override
  public String getType() {
    return type;
  }

  static String preferenceKey(String type) {
    return "stats." + type;
  }

  static Map<String, String> getStored(Preferences prefs, String type) {
    Map<String, String> stored = new LinkedHashMap<String, String>();
    String pairs = prefs.get(preferenceKey(type));
    if (pairs != null) {
      for (String pair : pairs.split("&")) {
        String[] keyAndValue = pair.split("=", 2);
        stored.put(URLDecoder.decode(keyAndValue[0], StandardCharsets.UTF_8),
                   URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8));
      }
    }
    return stored;
  }

  /** The stored values as message entries, each key prefixed with "<type>.". */
  public static Map<String, String> getReported(Preferences prefs, String type) {
    Map<String, String> reported = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> entry : getStored(prefs, type).entrySet()) {
      reported.put(type + "." + entry.getKey(), entry.getValue());
    }
    return reported;
  }
}
