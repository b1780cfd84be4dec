/*
 * The clock of the statistics: the current time and the day ids that the repository is keyed by.
 * A day id is the number of whole UTC days since the epoch.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

public class StatisticsTime {

  private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

  public long getCurrentTimestamp() {
    return System.currentTimeMillis();
  }

  public long getCurrentDayId() {
    return getDayIdFromUTCTime(getCurrentTimestamp());
  }

  public long getDayIdFromUTCTime(long utcMillis) {
    return utcMillis / MILLIS_PER_DAY;
  }

  /** The first millisecond of the day. */
  public long getUTCTimeFromDayId(long dayId) {
    return dayId * MILLIS_PER_DAY;
  }
}
