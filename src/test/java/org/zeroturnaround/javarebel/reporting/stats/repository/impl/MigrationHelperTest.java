/*
 * Feeds MigrationHelper two kinds of legacy file, a per-day file named by its date and the
 * javarebel.stats reload log. It then checks the committed repository by loading the file again
 * into a new StatisticsRepositoryImpl. Legacy files must be gone after a successful migration and
 * kept when the commit fails, so a later run can retry.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

public class MigrationHelperTest {

  private static final long DAY = 24 * 60 * 60 * 1000L;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a legacy file into the temporary root, the directory MigrationHelper is pointed at.
   */
  private File write(String name, String content) throws Exception {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    return file;
  }

  @Test
  public void migratesLegacyFilesAndDeletesThem() throws Exception {
    // 2026-12-01 is day 20788.
    File daily = write("javarebel_20261201.stats", "startup:a:b:512\nstartup:a:b:1024\nrunning:a:b:7\nrunning:a:3\n"
        + "plugininfo:p:spring:5.3\nreload:a:b:c\nreloadable-classes:x:80\nmax-memory-used:x:300\nunknown:line\n");
    // Two reloads on day 20788, at 5 and 9 ms past midnight, then a heartbeat marker, then one
    // reload at the first millisecond of day 20789. Two remote syncs follow, the second with a
    // negative timestamp.
    File reloads = write("javarebel.stats", (20788 * DAY + 5) + "\n" + (20788 * DAY + 9) + "\n--- heartbeat ---\n"
        + (20789 * DAY) + "\nremoteSync:" + (20789 * DAY + 1) + "\nremoteSync:-4\n");
    File target = new File(tmp.getRoot(), "repository");
    StatisticsRepositoryImpl repository = new StatisticsRepositoryImpl(target);

    new MigrationHelper(repository, tmp.getRoot(), new StatisticsTime()).migrate();

    assertFalse(daily.exists());
    assertFalse(reloads.exists());
    StatisticsRepositoryImpl loaded = new StatisticsRepositoryImpl(target);
    // Both startup lines count, and the heap size keeps the larger value, 1024.
    assertEquals(2, loaded.getDailyField(20788, DailyFieldId.STARTUP_COUNT));
    assertEquals(1024, loaded.getDailyField(20788, DailyFieldId.MAX_HEAP_SIZE));
    // A running line with four fields is a deploy whose 7 is stored as 7000. A three-field running
    // line is a tracked startup whose 3 becomes 3000.
    assertEquals(1, loaded.getDailyField(20788, DailyFieldId.DEPLOY_COUNT));
    assertEquals(7000, loaded.getDailyField(20788, DailyFieldId.TOTAL_DEPLOY_TIME));
    assertEquals(1, loaded.getDailyField(20788, DailyFieldId.TRACKED_STARTUP_COUNT));
    assertEquals(3000, loaded.getDailyField(20788, DailyFieldId.TOTAL_STARTUP_TIME));
    assertEquals(2, loaded.getDailyField(20788, DailyFieldId.TRACKED_RELOAD_COUNT));
    assertEquals(80, loaded.getDailyField(20788, DailyFieldId.RELOADABLE_CLASSES_COUNT));
    assertEquals(300, loaded.getDailyField(20788, DailyFieldId.MAX_MEMORY_USED));
    // A plugininfo line stores its last two fields as a daily property name and value.
    assertEquals("5.3", loaded.getDailyProperties(20788).get("spring"));
    // Reload log timestamps are spread over their UTC days, 2 on the first and 1 on the next.
    assertEquals(2, loaded.getDailyField(20788, DailyFieldId.RELOAD_COUNT));
    assertEquals(1, loaded.getDailyField(20789, DailyFieldId.RELOAD_COUNT));
    // Only the remote sync with a valid timestamp counts; the one at -4 adds nothing, so the total
    // stays 1.
    assertEquals(1, loaded.getDailyField(20789, DailyFieldId.REMOTE_SYNC_COUNT));
    assertEquals(3, loaded.getCommonField(CommonFieldId.TOTAL_RELOAD_COUNT));
    // Only the reload after the heartbeat marker counts toward the since-heartbeat total.
    assertEquals(1, loaded.getCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT));
    assertEquals(1, loaded.getCommonField(CommonFieldId.TOTAL_RESYNC_COUNT));
    // The first and last redeploy times are the earliest and latest reload timestamps. The remote
    // sync one millisecond later does not move the last one.
    assertEquals(20788 * DAY + 5, loaded.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP));
    assertEquals(20789 * DAY, loaded.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP));
  }

  @Test
  public void shortOrNonNumericLinesAndAMissingReloadLogKeepWhatIsValid() throws Exception {
    File target = new File(tmp.getRoot(), "repository");
    StatisticsRepositoryImpl repository = new StatisticsRepositoryImpl(target);
    // Totals committed beforehand; with no reload log to migrate, they must come through
    // unchanged.
    repository.setCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 5);
    repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, 100);
    repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, 200);
    assertTrue(repository.commit());
    // Holds a non-numeric heap size, a heap size beyond the int range, a property with an empty
    // value, and two lines with too few fields.
    File daily = write("javarebel_20261201.stats", "startup:a:b:x\nstartup:a:b:3000000000\nplugininfo:p:empty:\n"
        + "plugininfo:p:k:v\nreloadable-classes:5\nmax-memory-used:7\n");
    // The file's date is a UTC day in any default zone.
    TimeZone zone = TimeZone.getDefault();
    // A zone ahead of UTC would move a local-midnight reading of the file's date onto the previous
    // UTC day, so day 20788 must still be found here.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    try {
      new MigrationHelper(repository, tmp.getRoot(), new StatisticsTime()).migrate();
    } finally {
      TimeZone.setDefault(zone);
    }

    assertFalse(daily.exists());
    StatisticsRepositoryImpl loaded = new StatisticsRepositoryImpl(target);
    // The startup with a non-numeric size still counts, and 3000000000 survives as a long.
    assertEquals(2, loaded.getDailyField(20788, DailyFieldId.STARTUP_COUNT));
    assertEquals(3000000000L, loaded.getDailyField(20788, DailyFieldId.MAX_HEAP_SIZE));
    // The property with the empty value is dropped, leaving only k.
    assertEquals("{k=v}", loaded.getDailyProperties(20788).toString());
    assertEquals(5, loaded.getCommonField(CommonFieldId.TOTAL_RELOAD_COUNT));
    assertEquals(100, loaded.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP));
    assertEquals(200, loaded.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP));
  }

  @Test
  public void failedCommitKeepsLegacyFiles() throws Exception {
    File daily = write("javarebel_20261201.stats", "startup:a:b\n");
    File target = new File(tmp.getRoot(), "repository");
    StatisticsRepositoryImpl repository = new StatisticsRepositoryImpl(target);
    MigrationHelper helper = new MigrationHelper(repository, tmp.getRoot(), new StatisticsTime());
    // The target file is locked through another channel in this process, so the repository's
    // commit inside migrate fails.
    try (RandomAccessFile raf = new RandomAccessFile(target, "rw"); FileLock lock = raf.getChannel().lock()) {
      helper.migrate();
    }
    // migrate does not fail by throwing, and the legacy file stays for the next attempt.
    assertTrue(daily.exists());
    // With the lock released, the same helper migrates again and then deletes the file.
    helper.migrate();
    assertFalse(daily.exists());
  }
}
