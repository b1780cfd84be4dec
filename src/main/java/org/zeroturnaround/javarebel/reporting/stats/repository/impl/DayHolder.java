/*
 * One day of statistics: a slot per daily field, in the order StatisticsRepositoryImpl.getOffset
 * assigns, and the day's properties, decoded from the holder's tables on first use.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository.DailyFieldId;

class DayHolder {

  static final int NO_PROPERTIES = -1;

  final int id;
  final long[] fieldData = new long[DailyFieldId.values().length];
  /** Index into the owning holder's propertiesTable, or NO_PROPERTIES. */
  int propertiesIndex = NO_PROPERTIES;
  /** Null until initProperties runs. */
  Map<String, String> properties;

  DayHolder(int id) {
    this.id = id;
  }

  void initProperties(StatsHolder holder) {
    if (properties != null) {
      return;
    }
    properties = new HashMap<String, String>();
    if (propertiesIndex != NO_PROPERTIES) {
      int[] pairs = holder.propertiesTable[propertiesIndex];
      for (int i = 0; i < pairs.length; i += 2) {
        properties.put(holder.stringTable[pairs[i]], holder.stringTable[pairs[i + 1]]);
      }
    }
  }
}
