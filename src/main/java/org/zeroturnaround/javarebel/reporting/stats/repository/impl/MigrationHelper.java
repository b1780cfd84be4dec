/*
 * Moves statistics from plain-text files under a base directory into a StatisticsRepository.
 * migrate first reads every per-day file named like javarebel_yyyyMMdd.stats, splitting each line
 * on ':' and sending it by its first token into daily fields and daily properties. It then reads
 * the javarebel.stats reload log for per-day reload counts, remote syncs and overall reload totals
 * and timestamps. Each file read is queued in toDelete, and the queued files are deleted only
 * after repository.commit() returns true, so a failed commit leaves them on disk.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

public class MigrationHelper {

    /**
     * Turns remote-sync epoch millis into a day id by integer division, e.g. 172800000 / 86400000
     * = 2.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
    /**
     * HEARTBEAT_LINE must equal a whole line of the reload log; the other tokens are compared with
     * the first ':'-separated field of a line.
     */
    public static final String HEARTBEAT_LINE = "--- heartbeat ---";
    public static final String STARTUP_LINE = "startup";
    public static final String RUNNING_LINE = "running";
    public static final String RELOAD_LINE = "reload";
    public static final String PROPERTY_LINE = "plugininfo";
    public static final String REMOTE_SYNC_LINE = "remoteSync";
    public static final String RELOADABLE_CLASSES = "reloadable-classes";
    public static final String MAX_MEMORY_USED = "max-memory-used";

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Logger log = LoggerFactory.getLogger("Core-Stat");

    private final StatisticsRepository repository;
    private final File rebelBase;
    /**
     * Filled while reading and emptied after deletion, so a later migrate call does not try to
     * delete these files again.
     */
    private final List<File> toDelete = new ArrayList<>();
    private final SimpleDateFormat dateFormat;
    private final StatisticsTime time;

    public MigrationHelper(StatisticsRepository repository, File rebelBase, StatisticsTime time) {
        this.time = time;
        this.repository = repository;
        this.rebelBase = rebelBase;
        this.dateFormat = getDailyUpdateFileFormat();
    }

    private SimpleDateFormat getDailyUpdateFileFormat() {
        // The quoted prefix and suffix are literals, so only the yyyyMMdd part is read as a date,
        // in UTC like the day ids.
        SimpleDateFormat sdf = new SimpleDateFormat("'javarebel_'yyyyMMdd'.stats'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * The order matters: both readers fill the repository first, and commit runs once at the end
     * before any file is removed.
     */
    public void migrate() {
        readDailyStatistics(rebelBase);
        readReloads(new File(rebelBase, "javarebel.stats"));
        if (repository.commit()) {
            // files can be removed only when commit is performed
            for (File file : this.toDelete) {
                if (!file.delete()) {
                    log.warn("Failed to delete file {}", file);
                }
            }
            this.toDelete.clear();
        } else {
            log.error("Failed to migrate metrics statistics");
        }
    }

    private void readDailyStatistics(File base) {
        String[] files = base.list();
        // A name such as javarebel.stats is skipped here because it lacks the javarebel_ prefix;
        // it is read separately by readReloads.
        for (String file : files) {
            Date date = parseStatisticFilename(file);
            if (date != null) {
                initDailyStatistics(new File(base, file), time.getDayIdFromUTCTime(date.getTime()));
            }
        }
    }

    /**
     * Returns null for any name that does not match. The prefix and suffix check keeps unrelated
     * files away from the date parser.
     */
    private Date parseStatisticFilename(String file) {
        if (file.startsWith("javarebel_") && file.endsWith(".stats")) {
            try {
                return dateFormat.parse(file);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    private void initDailyStatistics(File file, long day) {
        try {
            BufferedReader reader =
                new BufferedReader(
                    new InputStreamReader(
                        new FileInputStream(file),
                        UTF_8
                    )
                );
            try {
                String line;
                Map<String, String> properties = new HashMap<>();
                // Lines with an unknown first token are ignored. The properties gathered from all
                // plugininfo lines are passed to the repository in one call once the whole file
                // has been read.
                while ((line = reader.readLine()) != null) {
                    final String[] split = line.split(":");
                    if (STARTUP_LINE.equals(split[0])) {
                        parseStartupLine(split, day);
                    } else if (PROPERTY_LINE.equals(split[0])) {
                        parsePropertyLine(split, properties);
                    } else if (RUNNING_LINE.equals(split[0])) {
                        parseRunningLine(split, day);
                    } else if (RELOAD_LINE.equals(split[0])) {
                        parseReloadLine(split, day);
                    } else if (RELOADABLE_CLASSES.equals(split[0])) {
                        parseStatLine(StatisticsRepository.DailyFieldId.RELOADABLE_CLASSES_COUNT, split, day);
                    } else if (MAX_MEMORY_USED.equals(split[0])) {
                        parseStatLine(StatisticsRepository.DailyFieldId.MAX_MEMORY_USED, split, day);
                    }
                }
                repository.setDailyProperties(day, properties);
            } finally {
                reader.close();
                // The file is queued inside finally, so it is queued even when reading stops part
                // way with an exception.
                this.toDelete.add(file);
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * The count is the number of fields after the first two, e.g. "reload:a:b:c" splits into 4
     * fields and adds 2.
     */
    private void parseReloadLine(String[] split, long day) {
        repository.incrementDailyField(day, StatisticsRepository.DailyFieldId.TRACKED_RELOAD_COUNT, split.length - 2L);
    }

    private void readReloads(File file) {
        // Files over 32 MiB (33554432 bytes) are skipped and not queued for deletion.
        if (file.length() > 32 * 1024 * 1024) {
            log.warn("Failed to read statistics from {} - file too large", file);
            return;
        }
        log.info("Read statistics from {}", file);
        // These sentinels remain if no valid timestamp is read. The common fields are then set to
        // Long.MAX_VALUE for the first redeploy and Long.MIN_VALUE for the last.
        long lastSavedRedeploy = Long.MIN_VALUE;
        long firstSavedRedeploy = Long.MAX_VALUE;
        int redeployCountThisHeartbeatInterval = 0;
        long totalRedeployCount = 0L;
        try {
            BufferedReader reader =
                new BufferedReader(
                    new InputStreamReader(
                        new FileInputStream(file),
                        UTF_8
                    )
                );
            try {
                String line;
                // Reloads are counted in runs of consecutive lines on the same day, and each run
                // is added when the day changes. For example, lines on days 5, 5 and 6 add 2 to
                // day 5 at the switch and 1 to day 6 after the loop.
                long prevDay = -1L;
                int reloads = 0;
                while ((line = reader.readLine()) != null) {
                    String[] split = line.split(":");
                    // A single-field line is either the heartbeat marker or a reload timestamp. A
                    // two-field remoteSync line records a sync, and every other line is ignored.
                    if (split.length == 1) {
                        if (HEARTBEAT_LINE.equals(line)) {
                            redeployCountThisHeartbeatInterval = 0;
                        } else {
                            // This counter grows even for an unparsable timestamp, unlike
                            // totalRedeployCount and reloads, which count only valid ones.
                            redeployCountThisHeartbeatInterval++;
                            final long timestamp = parseReloadTimestamp(line);
                            final long day = time.getDayIdFromUTCTime(timestamp);
                            if (prevDay != day) {
                                if (prevDay != -1L) {
                                    repository.incrementDailyField(prevDay, StatisticsRepository.DailyFieldId.RELOAD_COUNT, reloads);
                                    reloads = 0;
                                }
                                prevDay = day;
                            }
                            if (timestamp != -1) {
                                lastSavedRedeploy = Math.max(lastSavedRedeploy, timestamp);
                                firstSavedRedeploy = Math.min(firstSavedRedeploy, timestamp);
                                totalRedeployCount += 1L;
                                ++reloads;
                            }
                        }
                    } else if (split.length == 2 && REMOTE_SYNC_LINE.equals(split[0])) {
                        parseRemoteSyncTimestamp(split[1]);
                    }
                }
                // Adds the last run, which no later day change has flushed.
                if (prevDay != -1L) {
                    repository.incrementDailyField(prevDay, StatisticsRepository.DailyFieldId.RELOAD_COUNT, reloads);
                }
                // Set only once the file has been read, so a missing log leaves the stored values.
                repository.setCommonField(StatisticsRepository.CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, redeployCountThisHeartbeatInterval);
                repository.setCommonField(StatisticsRepository.CommonFieldId.TOTAL_RELOAD_COUNT, totalRedeployCount);
                repository.setCommonField(StatisticsRepository.CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, firstSavedRedeploy);
                repository.setCommonField(StatisticsRepository.CommonFieldId.LAST_REDEPLOY_TIMESTAMP, lastSavedRedeploy);
            } finally {
                reader.close();
                this.toDelete.add(file);
            }

        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Skips negative or non-numeric values. Each valid sync adds one to its day, found by dividing
     * by MILLIS_PER_DAY, and one to the overall total.
     */
    private void parseRemoteSyncTimestamp(String timestamp) {
        final long then = parseLong(timestamp);
        if (then < 0L) {
            // invalid timestamp
            return;
        }
        repository.incrementDailyField(then / MILLIS_PER_DAY, StatisticsRepository.DailyFieldId.REMOTE_SYNC_COUNT, 1L);
        repository.incrementCommonField(StatisticsRepository.CommonFieldId.TOTAL_RESYNC_COUNT, 1L);
    }

    /**
     * Maps every negative result to -1, so the caller only has to test for -1.
     */
    private long parseReloadTimestamp(String timestamp) {
        final long then = parseLong(timestamp);
        if (then < 0L) {
            // invalid timestamp
            return -1L;
        }
        return then;
    }

    /**
     * A non-numeric string yields -1. A negative number passes through unchanged, so callers treat
     * any negative value as invalid.
     */
    private long parseLong(String timestamp) {
        try {
            return Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Reads the third field and never lowers the stored value, which defaults to 0. For example, a
     * stored 120 and a line "reloadable-classes:x:80" keep 120, and a non-numeric value parses to
     * -1 and changes nothing. Lines with fewer than 3 fields are ignored.
     */
    private void parseStatLine(StatisticsRepository.DailyFieldId fieldId, String[] split, long day) {
        if (split.length < 3) {
            return;
        }
        final long count = parseLong(split[2]);
        repository.setDailyField(day, fieldId, Math.max(repository.getDailyField(day, fieldId, 0), count));
    }

    /**
     * Lines with fewer than 3 fields are ignored. A fourth field is a heap size that is kept as a
     * running maximum.
     */
    private void parseStartupLine(String[] split, long day) {
        if (split.length < 3) {
            return;
        }
        repository.incrementDailyField(day, StatisticsRepository.DailyFieldId.STARTUP_COUNT, 1L);
        if (split.length > 3) {
            // The stored value defaults to 0, so the first value for a day stores itself, and a
            // non-numeric one parses to -1 and stores no more than 0. After that, e.g. a stored
            // 512 and a new 1024 give 1024.
            final long memory = parseLong(split[3]);
            repository.setDailyField(day, StatisticsRepository.DailyFieldId.MAX_HEAP_SIZE, Math.max(memory,
                                                                                                    repository.getDailyField(
                                                                                                        day,
                                                                                                        StatisticsRepository.DailyFieldId.MAX_HEAP_SIZE,
                                                                                                        0)));
        }
    }

    /**
     * The last field is multiplied by 1000 before it is added. More than 3 fields count as a
     * deploy, e.g. "running:a:b:7" adds 1 deploy and 7000 to TOTAL_DEPLOY_TIME, and shorter lines
     * count as a tracked startup.
     */
    private void parseRunningLine(String[] split, long day) {
        final long value = parseLong(split[split.length - 1]);
        if (split.length > 3) {
            repository.incrementDailyField(day, StatisticsRepository.DailyFieldId.DEPLOY_COUNT, 1L);
            repository.incrementDailyField(day, StatisticsRepository.DailyFieldId.TOTAL_DEPLOY_TIME, value * 1000L);

        } else {
            repository.incrementDailyField(day, StatisticsRepository.DailyFieldId.TRACKED_STARTUP_COUNT, 1L);
            repository.incrementDailyField(day, StatisticsRepository.DailyFieldId.TOTAL_STARTUP_TIME, value * 1000L);
        }
    }

    /**
     * Needs at least 4 fields: the third is the key and the fourth the value; shorter lines are
     * ignored. A repeated key keeps the later value.
     */
    private void parsePropertyLine(String[] split, Map<String, String> properties) {
        if (split.length < 4) {
            return;
        }
        final String key = split[2];
        final String value = split[3];
        properties.put(key, value);
    }
}
