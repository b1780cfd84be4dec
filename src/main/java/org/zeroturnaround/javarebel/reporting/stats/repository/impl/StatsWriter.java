/*
 * Writes a StatsHolder to the statistics file at the channel's position, in the format StatsReader
 * reads: a header, the common fields, the string table, the property sets as pairs of string
 * indexes, then each day with its property set index and its fields. All numbers are big-endian.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StatsWriter {

  static final int MAGIC = 0x52535453;
  static final int VERSION = 1;

  void write(FileChannel channel, StatsHolder holder) throws IOException {
    Map<String, Integer> strings = new LinkedHashMap<String, Integer>();
    List<int[]> propertySets = new ArrayList<int[]>();
    Map<DayHolder, Integer> setOfDay = new LinkedHashMap<DayHolder, Integer>();
    for (DayHolder day : holder.dayTable.values()) {
      day.initProperties(holder);
      int index = DayHolder.NO_PROPERTIES;
      if (!day.properties.isEmpty()) {
        int[] pairs = new int[day.properties.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> property : day.properties.entrySet()) {
          pairs[i++] = indexOf(strings, property.getKey());
          pairs[i++] = indexOf(strings, property.getValue());
        }
        index = propertySets.size();
        propertySets.add(pairs);
      }
      setOfDay.put(day, index);
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(MAGIC);
    out.writeInt(VERSION);
    writeLongs(out, holder.commonData);
    out.writeInt(strings.size());
    for (String string : strings.keySet()) {
      byte[] utf8 = string.getBytes(StandardCharsets.UTF_8);
      out.writeInt(utf8.length);
      out.write(utf8);
    }
    out.writeInt(propertySets.size());
    for (int[] pairs : propertySets) {
      out.writeInt(pairs.length);
      for (int index : pairs) {
        out.writeInt(index);
      }
    }
    out.writeInt(setOfDay.size());
    for (Map.Entry<DayHolder, Integer> entry : setOfDay.entrySet()) {
      DayHolder day = entry.getKey();
      out.writeInt(day.id);
      out.writeInt(entry.getValue());
      writeLongs(out, day.fieldData);
    }
    out.flush();

    ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
    while (buffer.hasRemaining()) {
      channel.write(buffer);
    }
  }

  /** A count of values and then the values, as StatsReader.readLongs reads them. */
  private static void writeLongs(DataOutputStream out, long[] values) throws IOException {
    out.writeInt(values.length);
    for (long value : values) {
      out.writeLong(value);
    }
  }

  private static int indexOf(Map<String, Integer> strings, String string) {
    Integer index = strings.get(string);
    if (index == null) {
      index = strings.size();
      strings.put(string, index);
    }
    return index;
  }
}
