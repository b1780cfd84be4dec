/*
 * Stand-in for the host agent's typed preference helpers: each preference it returns reads and
 * writes its key in the store that getPrefs names.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public abstract class PreferenceAdapterFactory {

  public abstract Preferences getPrefs();

  public BooleanPreference getBooleanPref(String key, Boolean defaultValue) {
    return new BooleanPreference(getPrefs(), key, defaultValue);
  }

  public StringPreference getStringPref(String key, String defaultValue) {
    return new StringPreference(getPrefs(), key, defaultValue);
  }

  public LongPreference getLongPref(String key, Long defaultValue) {
    return new LongPreference(getPrefs(), key, defaultValue);
  }
}
