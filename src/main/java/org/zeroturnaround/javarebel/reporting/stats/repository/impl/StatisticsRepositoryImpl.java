/*
 * Keeps usage statistics in a file shared between processes, holding the state last read from disk
 * in stats and the edits made since then in changedStats. The constructor parses the file under an
 * exclusive file lock, or starts empty. The field and property accessors then work on
 * changedStats, falling back to stats for days not yet touched. commit relocks the file, rereads
 * it, three-way merges the local edits into what other processes wrote, rewrites the file and
 * starts a fresh changedStats on top of the result. The field accessors and commit are
 * synchronized on the instance so edits and commits do not interleave.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class StatisticsRepositoryImpl implements StatisticsRepository {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  /**
   * Upper bound on how long the constructor waits for the file lock; commit passes 0 instead.
   */
  private static final long LOCK_TIMEOUT_MS = 1000;

  /**
   * Snapshot last read from or written to disk; it is the merge base for the local edits.
   */
  private StatsHolder stats;
  private File file;
  /**
   * Edits since the last load or commit: a full copy of the common fields plus only the days that
   * were written or whose properties were fetched.
   */
  private StatsHolder changedStats;
  /**
   * Milliseconds spent in parse; stays 0 when the file did not exist.
   */
  private long loadTime;

  public StatisticsRepositoryImpl(File file) {
    this.file = file;
    if (file.exists()) {
      stats = parse(file);
    } else {
      stats = initEmptyStats();
    }
    // Common fields are read and written only through changedStats, so they start as a copy of the
    // loaded values, while the copy in stats stays untouched as the merge base.
    changedStats = initEmptyStats();
    System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);
  }

  private StatsHolder initEmptyStats() {
    StatsHolder holder = new StatsHolder();
    holder.commonData = new long[5];
    holder.stringTable = new String[0];
    holder.propertiesTable = new int[0][];
    holder.dayTable = new HashMap<Integer, DayHolder>();
    return holder;
  }

  private StatsHolder parse(File file) {
    long startNanos = System.nanoTime();
    RandomAccessFile raf = null;
    try {
      // Opened read-write because FileChannel.tryLock takes an exclusive lock, which needs a
      // writable channel.
      raf = new RandomAccessFile(file, "rw");
      FileChannel channel = raf.getChannel();
      // A lock held by another process for over a second raises StatsFileLockedException, which
      // the catch below wraps in a RuntimeException, failing the constructor.
      blockingLock(channel, LOCK_TIMEOUT_MS);
      raf.getFD().sync();
      return new StatsReader().read(channel);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      // Closing the file also releases the lock taken above.
      close(raf);
      // Set in finally, so the time is recorded and logged even when reading fails.
      loadTime = (System.nanoTime() - startNanos) / 1000000;
      log.info("Statistics initialized in {} ms", loadTime);
    }
  }

  /**
   * Polls tryLock every 50 ms until it succeeds or more than timeout ms have passed. With timeout
   * 0 a held lock makes it give up on the first or second attempt, since the elapsed time is above
   * 0 after one sleep.
   */
  private void blockingLock(FileChannel channel, long timeout) throws IOException {
    long start = System.currentTimeMillis();
    while (channel.tryLock() == null) {
      if (System.currentTimeMillis() - start > timeout) {
        throw new StatsFileLockedException("Unable to lock file");
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        log.info("Waiting on lock for stats file interrupted");
        // Restores the interrupt flag and keeps polling until the lock is taken or the timeout
        // passes.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Maps each daily field to its slot in DayHolder.fieldData; merge relies on these same slots.
   */
  int getOffset(DailyFieldId fieldId) {
    switch (fieldId) {
      case STARTUP_COUNT:
        return 0;
      case RELOAD_COUNT:
        return 1;
      case REMOTE_SYNC_COUNT:
        return 2;
      case TRACKED_RELOAD_COUNT:
        return 3;
      case DEPLOY_COUNT:
        return 4;
      case TOTAL_DEPLOY_TIME:
        return 5;
      case RELOADABLE_CLASSES_COUNT:
        return 6;
      case MAX_HEAP_SIZE:
        return 7;
      case MAX_MEMORY_USED:
        return 8;
      case TOTAL_STARTUP_TIME:
        return 9;
      case TRACKED_STARTUP_COUNT:
        return 10;
      default:
        throw new RuntimeException("Unknow dailyField: " + fieldId);
    }
  }

  /**
   * Slots 0 to 4 cover the five entries allocated in initEmptyStats.
   */
  int getOffset(CommonFieldId fieldId) {
    switch (fieldId) {
      case LAST_REDEPLOY_TIMESTAMP:
        return 0;
      case FIRST_REDEPLOY_TIMESTAMP:
        return 1;
      case RELOAD_COUNT_SINCEHEARTBEAT:
        return 2;
      case TOTAL_RELOAD_COUNT:
        return 3;
      case TOTAL_RESYNC_COUNT:
        return 4;
      default:
        throw new RuntimeException("Unknow common field: " + fieldId);
    }
  }

  public synchronized long getCommonField(CommonFieldId fieldId) {
    return changedStats.commonData[getOffset(fieldId)];
  }

  public synchronized void setCommonField(CommonFieldId fieldId, long value) {
    changedStats.commonData[getOffset(fieldId)] = value;
  }

  /**
   * Runs under the instance lock, so the read and the write form one step against other callers.
   */
  public synchronized void incrementCommonField(CommonFieldId fieldId, long value) {
    setCommonField(fieldId, getCommonField(fieldId) + value);
  }

  public synchronized long getDailyField(long daysSinceEpoch, DailyFieldId fieldId) {
    // -1 is returned for days found in neither holder.
    return getDailyField(daysSinceEpoch, fieldId, -1);
  }

  public synchronized long getDailyField(long daysSinceEpoch, DailyFieldId fieldId, long defaultValue) {
    DayHolder dayHolder = getDayHolderForRead(daysSinceEpoch);
    if (dayHolder == null) {
      return defaultValue;
    }
    return dayHolder.fieldData[getOffset(fieldId)];
  }

  public synchronized void setDailyField(long daysSinceEpoch, DailyFieldId fieldId, long value) {
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    dayHolder.fieldData[getOffset(fieldId)] = value;
  }

  /**
   * Missing days count from 0, and the write first copies the day into changedStats.
   */
  public synchronized void incrementDailyField(long daysSinceEpoch, DailyFieldId fieldId, long value) {
    setDailyField(daysSinceEpoch, fieldId, getDailyField(daysSinceEpoch, fieldId, 0) + value);
  }


  /**
   * Goes through the write path, so even reading a day's properties puts that day into
   * changedStats. The returned map is the live one, so changes made to it are saved by the next
   * commit.
   */
  public synchronized Map<String, String> getDailyProperties(long daysSinceEpoch) {
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    dayHolder.initProperties(stats);
    return dayHolder.properties;
  }

  public synchronized void setDailyProperties(long daysSinceEpoch, Map<String, String> properties) {
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    dayHolder.properties = properties;
  }

  public synchronized boolean isDailyInfoExists(long dayId) {
    return getDayHolderForRead(dayId) != null;
  }

  /**
   * Local edits win; days never touched locally come from the loaded snapshot. The long day number
   * is narrowed to an int map key.
   */
  private DayHolder getDayHolderForRead(long daysSinceEpoch) {
    DayHolder res = changedStats.dayTable.get((int) daysSinceEpoch);
    if (res == null) {
      res = stats.dayTable.get((int) daysSinceEpoch);
    }
    return res;
  }

  /**
   * Copy-on-write: the first write to a day copies its field values from stats into a new holder
   * in changedStats, leaving the original as the merge base. The properties map is taken over from
   * the original by reference.
   */
  private DayHolder getDayHolderForWrite(long daysSinceEpoch) {
    DayHolder dayHolder = changedStats.dayTable.get((int) daysSinceEpoch);
    if (dayHolder == null) {
      dayHolder = new DayHolder((int) daysSinceEpoch);
      DayHolder original = stats.dayTable.get((int) daysSinceEpoch);
      if (original != null) {
        System.arraycopy(original.fieldData, 0, dayHolder.fieldData, 0, dayHolder.fieldData.length);
        original.initProperties(stats);
        dayHolder.properties = original.properties;
      }
      changedStats.dayTable.put(dayHolder.id, dayHolder);
    }
    return dayHolder;
  }

  /**
   * Returns false instead of throwing when the lock is not obtained or any step fails.
   */
  public synchronized boolean commit() {
    StatsHolder base = stats;
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(file, "rw");
      FileChannel channel = raf.getChannel();
      // Timeout 0 means a commit does not wait on another process; it reports failure and the
      // edits stay in changedStats for a later commit.
      blockingLock(channel, 0);
      // A non-empty file may hold data that other processes committed since our load, so local
      // edits are merged into a fresh read of it.
      if (channel.size() > 0) {
        StatsHolder newStats = new StatsReader().read(channel);
        merge(stats, changedStats, newStats);
        stats = newStats;
      } else {
        // Empty file: there is nothing to merge with, so local day holders and common fields
        // simply replace the snapshot's.
        for (DayHolder holder : changedStats.dayTable.values()) {
          stats.dayTable.put(holder.id, holder);
        }
        stats.commonData = changedStats.commonData;
      }

      // Rewrites from the start; truncating at the end position drops bytes left over when the old
      // content was longer.
      channel.position(0);
      new StatsWriter().write(channel, stats);
      channel.truncate(channel.position());
      // Flushes the contents to the device before close releases the lock.
      channel.force(false);
      raf.getFD().sync();
      // Once written, a new edit set based on the merged result; copying commonData keeps it apart
      // from the array now held by stats.
      changedStats = initEmptyStats();
      System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);
      return true;
    } catch (StatsFileLockedException e) {
      log.warn("Failed to commit statistics, file locked by another process");
    } catch (Exception e) {
      log.error("failed to persist statistics", e);
      // The edits stay in changedStats on their old base, so the next commit merges them again.
      stats = base;
    } finally {
      close(raf);
    }
    return false;
  }

  public long getLoadTimeInMillis() {
    return loadTime;
  }

  private void close(RandomAccessFile raf) {
    try {
      if (raf != null) {
        raf.close();
      }
    } catch (IOException e) {
      log.error("Failed to close " + raf, e);
    }
  }

  // Applies the local changes (made on top of base) to other, the stats currently on disk
  private void merge(StatsHolder base, StatsHolder local, StatsHolder other) {
    // Timestamps keep an extreme value, while counts add the local delta, so a heartbeat's reset
    // of the since-heartbeat count is a negative delta. Example for mergeCounter: base 10, local
    // 13, on disk 15 gives 15 + (13 - 10) = 18.
    mergeMaximum(base.commonData, local.commonData, other.commonData, getOffset(CommonFieldId.LAST_REDEPLOY_TIMESTAMP));
    mergeMinimum(base.commonData, local.commonData, other.commonData, getOffset(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP));
    mergeCounter(base.commonData, local.commonData, other.commonData, getOffset(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT));
    mergeCounter(base.commonData, local.commonData, other.commonData, getOffset(CommonFieldId.TOTAL_RELOAD_COUNT));
    mergeCounter(base.commonData, local.commonData, other.commonData, getOffset(CommonFieldId.TOTAL_RESYNC_COUNT));

    // Days changed only locally are moved over whole; days present on both sides merge field by
    // field.
    for (DayHolder localDay : local.dayTable.values()) {
      DayHolder otherDay = other.dayTable.get(localDay.id);
      if (otherDay == null) {
        other.dayTable.put(localDay.id, localDay);
        continue;
      }
      DayHolder baseDay = base.dayTable.get(localDay.id);
      long[] localFieldData = localDay.fieldData;
      long[] otherFieldData = otherDay.fieldData;
      long[] baseFieldData;
      if (baseDay != null) {
        baseFieldData = baseDay.fieldData;
      } else {
        // A day new locally but also written by another process has base 0, so the whole local
        // value counts as the delta.
        baseFieldData = new long[localFieldData.length];
      }
      mergeCounter(baseFieldData, localFieldData, otherFieldData, getOffset(DailyFieldId.STARTUP_COUNT));
      mergeCounter(baseFieldData, localFieldData, otherFieldData, getOffset(DailyFieldId.RELOAD_COUNT));
      mergeCounter(baseFieldData, localFieldData, otherFieldData, getOffset(DailyFieldId.REMOTE_SYNC_COUNT));
      mergeCounter(baseFieldData, localFieldData, otherFieldData, getOffset(DailyFieldId.TRACKED_RELOAD_COUNT));
      mergeCounter(baseFieldData, localFieldData, otherFieldData, getOffset(DailyFieldId.DEPLOY_COUNT));
      mergeCounter(baseFieldData, localFieldData, otherFieldData, getOffset(DailyFieldId.TOTAL_DEPLOY_TIME));
      mergeCounter(baseFieldData, localFieldData, otherFieldData, getOffset(DailyFieldId.RELOADABLE_CLASSES_COUNT));
      mergeMaximum(baseFieldData, localFieldData, otherFieldData, getOffset(DailyFieldId.MAX_HEAP_SIZE));
      mergeMaximum(baseFieldData, localFieldData, otherFieldData, getOffset(DailyFieldId.MAX_MEMORY_USED));
      mergeCounter(baseFieldData, localFieldData, otherFieldData, getOffset(DailyFieldId.TOTAL_STARTUP_TIME));
      mergeCounter(baseFieldData, localFieldData, otherFieldData, getOffset(DailyFieldId.TRACKED_STARTUP_COUNT));
      // Properties merge by key, with local values overwriting those on disk.
      otherDay.initProperties(other);
      localDay.initProperties(local);
      for (Map.Entry<String, String> e : localDay.properties.entrySet()) {
        otherDay.properties.put(e.getKey(), e.getValue());
      }
    }
  }

  private void mergeCounter(long[] base, long[] local, long[] other, int offset) {
    other[offset] += local[offset] - base[offset];
  }

  /**
   * base is unused: the larger of the local and disk values wins.
   */
  private void mergeMaximum(long[] base, long[] local, long[] other, int offset) {
    other[offset] = Math.max(other[offset], local[offset]);
  }

  /**
   * 0 means unset, so it never wins. Example: local 0, disk 500 stays 500; local 300, disk 0 gives
   * 300; local 300, disk 500 gives 300.
   */
  private void mergeMinimum(long[] base, long[] local, long[] other, int offset) {
    long localValue = local[offset];
    long otherValue = other[offset];
    if (localValue != 0) {
      if (otherValue == 0) {
        other[offset] = localValue;
      } else {
        other[offset] = Math.min(otherValue, localValue);
      }
    }
  }

  /**
   * Lists the common fields and the days of the loaded snapshot in ascending id order. Values are
   * read through the local edits, with missing day fields shown as 0. Fetching properties adds
   * each listed day to changedStats.
   */
  public synchronized String toHumanReadableString() {
    StringBuilder sb = new StringBuilder();
    sb.append(file.getAbsolutePath()).append(" (size: ").append(file.length()).append(" bytes)").append(" : {\n");
    for (CommonFieldId commonFieldId : CommonFieldId.values()) {
      sb.append("  ").append(commonFieldId.toString()).append(" : ").append(getCommonField(commonFieldId)).append(",\n");
    }
    sb.append("  DAYS: [\n");
    List<Integer> dayIds = new ArrayList<Integer>(stats.dayTable.keySet());
    Collections.sort(dayIds);
    for (Integer id : dayIds) {
      sb.append("    {\n")
          .append("      ID : ").append(id).append(",\n");
      for (DailyFieldId dayFieldId : DailyFieldId.values()) {
        sb.append("      ").append(dayFieldId.toString()).append(" : ").append(
            getDailyField(id, dayFieldId, 0)).append(",\n");
      }
      sb.append("      PROPERTIES : {\n");
      for (Map.Entry<String, String> property : getDailyProperties(id).entrySet()) {
        sb.append("        ")
            .append(property.getKey()).append(" : ").append(property.getValue()).append(",\n");
      }
      sb.append("      }\n");
      sb.append("    },\n");
    }
    sb.append("  }\n");
    sb.append("}");
    return sb.toString();
  }

}
