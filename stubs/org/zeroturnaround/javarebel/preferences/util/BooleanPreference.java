/*
 * Stand-in for the host agent's boolean preference.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class BooleanPreference extends TypedPreference<Boolean> {

  BooleanPreference(Preferences prefs, String key, Boolean defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  Boolean parse(String stored) {
    return Boolean.valueOf(stored);
  }
}
