/*
 * Stand-in for the host agent's long preference.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class LongPreference extends TypedPreference<Long> {

  LongPreference(Preferences prefs, String key, Long defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  Long parse(String stored) {
    return Long.valueOf(stored);
  }
}
