/*
 * The usage metrics that the report messages are built from: redeploy and history figures, the
 * application servers in use and the statistics of single days.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.List;
import java.util.Map;

public interface MetricsStatistics {

  enum DailyStatType {
    STARTUP,
    RELOAD,
    RELOADABLE_CLASSES,
    MAX_HEAP_SIZE,
    MAX_MEMORY_USED,
    LEGACY_STARTUP
  }

  interface Daily {

    int getStat(DailyStatType dailyStatType);

    Map<String, String> getProperties();

    /** The day as yyyy-MM-dd. */
    String getDate();

    int getStartupCount();

    String getDevelopmentPattern();

    int getAverageTimeByDeploy();

    int getAverageTimeByStart();

    int getAverageTimeSavedByDeploy();

    int getAverageTimeSavedByStart();
  }

  int getHistoryLengthInDays();

  float getRedeployLengthInSeconds();

  int getRedeployCountLast30Days();

  int getRedeployCountLast365Days();

  long getLastRedeployTime();

  long getFirstSavedRedeploy();

  long getTotalRedeployCount(long beforeTimestamp);

  long getTimeToReadRedeployStats();

  /** Rows of {name, version}, the first one the server to report. */
  String[][] getUsedContainers();

  /** The days with statistics from sinceDate (yyyy-MM-dd) up to untilDate. */
  List<Daily> getDailyStatistics(String sinceDate, long untilDate);

  void initStatsListeners();
}
