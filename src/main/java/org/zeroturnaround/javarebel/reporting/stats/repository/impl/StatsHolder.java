/*
 * The whole statistics store in memory: the common fields, one slot per CommonFieldId, and the
 * days by id. Day properties are kept as in the file until a day needs them: propertiesTable
 * holds, per property set, the stringTable indexes of its keys and values, in pairs.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository.CommonFieldId;

class StatsHolder {

  long[] commonData = new long[CommonFieldId.values().length];
  String[] stringTable = new String[0];
  int[][] propertiesTable = new int[0][];
  Map<Integer, DayHolder> dayTable = new HashMap<Integer, DayHolder>();
}
