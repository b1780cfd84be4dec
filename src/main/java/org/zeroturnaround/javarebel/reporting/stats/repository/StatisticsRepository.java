/*
 * Declares a store of long-valued counters in two scopes: fields shared across all days, named by
 * CommonFieldId, and fields kept per day, addressed by a numeric day id and a DailyFieldId, plus a
 * string-to-string property map per day. Callers change values through the set and increment
 * methods and then call commit.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

import java.util.Map;

public interface StatisticsRepository {

    int VALUE_MISSING = -1;

    long getCommonField(CommonFieldId fieldId);

    void setCommonField(CommonFieldId fieldId, long value);

    void incrementCommonField(CommonFieldId fieldId, long delta);

    long getDailyField(long dayId, DailyFieldId fieldId);

    long getDailyField(long dayId, DailyFieldId fieldId, long defaultValue);

    void setDailyField(long dayId, DailyFieldId fieldId, long value);

    void incrementDailyField(long dayId, DailyFieldId fieldId, long delta);

    boolean isDailyInfoExists(long dayId);

    Map<String, String> getDailyProperties(long dayId);

    void setDailyProperties(long dayId, Map<String, String> dailyProperties);

    /**
     * The boolean result gates cleanup: MigrationHelper deletes the files it migrated from only
     * when this returns true.
     */
    boolean commit();

    long getLoadTimeInMillis();

    enum DailyFieldId {
        STARTUP_COUNT,
        RELOAD_COUNT,
        REMOTE_SYNC_COUNT,
        TRACKED_RELOAD_COUNT,
        DEPLOY_COUNT,
        TOTAL_DEPLOY_TIME,
        RELOADABLE_CLASSES_COUNT,
        MAX_HEAP_SIZE,
        MAX_MEMORY_USED,
        TOTAL_STARTUP_TIME,
        TRACKED_STARTUP_COUNT
    }

    enum CommonFieldId {
        LAST_REDEPLOY_TIMESTAMP,
        FIRST_REDEPLOY_TIMESTAMP,
        RELOAD_COUNT_SINCEHEARTBEAT,
        TOTAL_RELOAD_COUNT,
        TOTAL_RESYNC_COUNT
    }
}
