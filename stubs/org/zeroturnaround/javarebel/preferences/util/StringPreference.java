/*
 * Stand-in for the host agent's string preference.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class StringPreference extends TypedPreference<String> {

  StringPreference(Preferences prefs, String key, String defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  String parse(String stored) {
    return stored;
  }
}
