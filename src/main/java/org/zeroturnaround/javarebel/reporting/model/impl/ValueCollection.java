/*
 * The ordered key/value payload of a report message. A key added again keeps its first place and
 * takes the new value; null values are kept. Track-only values are kept and handed out like the
 * others: nothing here treats them apart.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValueCollection {

  private final Map<String, Object> values = new LinkedHashMap<String, Object>();

  public void add(String key, Object value) {
    values.put(key, value);
  }

  /** A value meant for usage tracking only. */
  public void addTrackOnly(String key, Object value) {
    add(key, value);
  }

  /** All values of the collections, in the given order; a later collection wins on a key. */
  public static ValueCollection merge(ValueCollection... collections) {
    ValueCollection merged = new ValueCollection();
    for (ValueCollection collection : collections) {
      merged.values.putAll(collection.values);
    }
    return merged;
  }

  public Map<String, Object> getProperties() {
    return Collections.unmodifiableMap(values);
  }
}
