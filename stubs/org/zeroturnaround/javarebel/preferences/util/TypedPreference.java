/*
 * Stand-in for the host agent's typed preference: one key of a preferences store, read as T,
 * falling back to a default when the key is not stored.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public abstract class TypedPreference<T> {

  private final Preferences prefs;
  private final String key;
  private final T defaultValue;

  TypedPreference(Preferences prefs, String key, T defaultValue) {
    this.prefs = prefs;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  abstract T parse(String stored);

  public T getValue() {
    String stored = prefs.get(key);
    return stored == null ? defaultValue : parse(stored);
  }

  public void setValue(T value) {
    prefs.put(key, String.valueOf(value));
  }

  public boolean isPresent() {
    return prefs.get(key) != null;
  }
}
