/*
 * Reads the whole statistics file, as StatsWriter wrote it, into a StatsHolder. An empty file is
 * an empty store. Anything that does not read back exactly, such as a wrong header, a count or
 * index out of range, a short file or bytes left over, is an IOException.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

class StatsReader {

  StatsHolder read(FileChannel channel) throws IOException {
    StatsHolder holder = new StatsHolder();
    long size = channel.size();
    if (size == 0) {
      return holder;
    }
    if (size > Integer.MAX_VALUE) {
      throw new IOException("Statistics file too large: " + size + " bytes");
    }
    ByteBuffer buffer = ByteBuffer.allocate((int) size);
    while (buffer.hasRemaining()) {
      if (channel.read(buffer, buffer.position()) < 0) {
        throw new IOException("Statistics file shrank while reading");
      }
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.array()));

    if (in.readInt() != StatsWriter.MAGIC || in.readInt() != StatsWriter.VERSION) {
      throw new IOException("Not a statistics file");
    }
    readLongs(in, holder.commonData);

    holder.stringTable = new String[readCount(in)];
    for (int i = 0; i < holder.stringTable.length; i++) {
      byte[] utf8 = new byte[readCount(in)];
      in.readFully(utf8);
      holder.stringTable[i] = new String(utf8, StandardCharsets.UTF_8);
    }

    holder.propertiesTable = new int[readCount(in)][];
    for (int i = 0; i < holder.propertiesTable.length; i++) {
      int[] pairs = new int[readCount(in)];
      if (pairs.length % 2 != 0) {
        throw new IOException("Damaged statistics file: odd property set");
      }
      for (int j = 0; j < pairs.length; j++) {
        pairs[j] = checkIndex(in.readInt(), holder.stringTable.length);
      }
      holder.propertiesTable[i] = pairs;
    }

    int days = readCount(in);
    for (int i = 0; i < days; i++) {
      DayHolder day = new DayHolder(in.readInt());
      int propertiesIndex = in.readInt();
      if (propertiesIndex != DayHolder.NO_PROPERTIES) {
        checkIndex(propertiesIndex, holder.propertiesTable.length);
      }
      day.propertiesIndex = propertiesIndex;
      readLongs(in, day.fieldData);
      if (holder.dayTable.put(day.id, day) != null) {
        throw new IOException("Damaged statistics file: day " + day.id + " twice");
      }
    }
    if (in.available() > 0) {
      throw new IOException("Damaged statistics file: " + in.available() + " bytes left over");
    }
    return holder;
  }

  /** Reads a count of values and then the values; the count must fill target exactly. */
  private static void readLongs(DataInputStream in, long[] target) throws IOException {
    int count = in.readInt();
    if (count != target.length) {
      throw new IOException("Damaged statistics file: " + count + " fields where " + target.length + " expected");
    }
    for (int i = 0; i < count; i++) {
      target[i] = in.readLong();
    }
  }

  /** A count can be no larger than the bytes that are left. */
  private static int readCount(DataInputStream in) throws IOException {
    int count = in.readInt();
    if (count < 0 || count > in.available()) {
      throw new IOException("Damaged statistics file: count " + count);
    }
    return count;
  }

  private static int checkIndex(int index, int size) throws IOException {
    if (index < 0 || index >= size) {
      throw new IOException("Damaged statistics file: index " + index + " of " + size);
    }
    return index;
  }
}
