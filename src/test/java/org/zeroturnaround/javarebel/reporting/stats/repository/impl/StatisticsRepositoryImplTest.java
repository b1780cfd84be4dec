/*
 * Checks that StatisticsRepositoryImpl instances sharing one file merge their edits on commit
 * instead of overwriting each other. Counters add up, timestamps and sizes keep their extremes,
 * and daily property maps combine. It also checks that a commit fails while the file is locked or
 * damaged, that loading a damaged file throws, and that values survive a round trip through a
 * fresh instance.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository.DailyFieldId;

public class StatisticsRepositoryImplTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void incrementsOfTwoInstancesAreBothKept() throws Exception {
    File file = new File(tmp.getRoot(), "stats");
    StatisticsRepositoryImpl first = new StatisticsRepositoryImpl(file);
    // Both instances open the file before anything is written, so neither sees the other's data
    // until commit merges it.
    StatisticsRepositoryImpl second = new StatisticsRepositoryImpl(file);
    first.incrementDailyField(100, DailyFieldId.RELOAD_COUNT, 2);
    first.incrementCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 2);
    assertTrue(first.commit());

    second.incrementDailyField(100, DailyFieldId.RELOAD_COUNT, 3);
    second.incrementCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 3);
    // A commit while another holder has the lock fails and keeps its edits for the next commit.
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileLock lock = raf.getChannel().lock()) {
      assertFalse(second.commit());
    }
    // The retried commit adds the kept 3 to the 2 already on disk.
    assertTrue(second.commit());

    StatisticsRepositoryImpl third = new StatisticsRepositoryImpl(file);
    // 2 from the first instance plus 3 from the second make 5, in both the daily and the common
    // counter.
    assertEquals(5, third.getDailyField(100, DailyFieldId.RELOAD_COUNT));
    assertEquals(5, third.getCommonField(CommonFieldId.TOTAL_RELOAD_COUNT));
    // A field of a day with no data reads as -1, not 0.
    assertEquals(-1, third.getDailyField(101, DailyFieldId.RELOAD_COUNT));
  }

  @Test
  public void mergeKeepsExtremesOfTimestampsAndSizes() {
    File file = new File(tmp.getRoot(), "stats");
    StatisticsRepositoryImpl first = new StatisticsRepositoryImpl(file);
    StatisticsRepositoryImpl second = new StatisticsRepositoryImpl(file);
    first.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, 500);
    first.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, 900);
    first.setDailyField(7, DailyFieldId.MAX_HEAP_SIZE, 1024);
    assertTrue(first.commit());
    second.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, 300);
    second.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, 600);
    second.setDailyField(7, DailyFieldId.MAX_HEAP_SIZE, 512);
    assertTrue(second.commit());

    StatisticsRepositoryImpl third = new StatisticsRepositoryImpl(file);
    // The first redeploy time is the minimum of 500 and 300, the last is the maximum of 900 and
    // 600, and the heap size is the maximum of 1024 and 512. The later commit's smaller last
    // timestamp does not win.
    assertEquals(300, third.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP));
    assertEquals(900, third.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP));
    assertEquals(1024, third.getDailyField(7, DailyFieldId.MAX_HEAP_SIZE));
  }

  @Test
  public void dailyPropertiesSurviveReloadAndMerge() {
    File file = new File(tmp.getRoot(), "stats");
    StatisticsRepositoryImpl first = new StatisticsRepositoryImpl(file);
    StatisticsRepositoryImpl second = new StatisticsRepositoryImpl(file);
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("plugin", "spring");
    // Non-ASCII keys and values must survive the file's string encoding.
    properties.put("ünïcode", "välue");
    first.setDailyProperties(42, properties);
    assertTrue(first.commit());
    // The map returned by getDailyProperties is live: a put into it is an edit that the next
    // commit saves. It merges with the first instance's properties instead of replacing them.
    second.getDailyProperties(42).put("other", "x");
    assertTrue(second.commit());

    StatisticsRepositoryImpl third = new StatisticsRepositoryImpl(file);
    Map<String, String> loaded = third.getDailyProperties(42);
    assertEquals("spring", loaded.get("plugin"));
    assertEquals("välue", loaded.get("ünïcode"));
    assertEquals("x", loaded.get("other"));
    // The readable dump lists each property as its key, a colon with a space on each side, and its
    // value.
    assertTrue(third.toHumanReadableString().contains("plugin : spring"));
  }

  @Test
  public void damagedFileIsRefused() throws Exception {
    File file = new File(tmp.getRoot(), "stats");
    StatisticsRepositoryImpl repository = new StatisticsRepositoryImpl(file);
    repository.incrementDailyField(1, DailyFieldId.STARTUP_COUNT, 1);
    assertTrue(repository.commit());
    byte[] good = Files.readAllBytes(file.toPath());

    // Drops the last 3 bytes so the file ends inside its data.
    byte[] truncated = new byte[good.length - 3];
    System.arraycopy(good, 0, truncated, 0, truncated.length);
    Files.write(file.toPath(), truncated);
    // Commit reads the file to merge with it, so it fails on the damaged file even with no pending
    // edits.
    assertFalse(repository.commit());
    try {
      new StatisticsRepositoryImpl(file);
      fail("a truncated file loaded");
    } catch (RuntimeException expected) {
    }

    // Content without a valid header must also be refused on loading.
    Files.write(file.toPath(), "not statistics".getBytes("UTF-8"));
    try {
      new StatisticsRepositoryImpl(file);
      fail("a foreign file loaded");
    } catch (RuntimeException expected) {
    }
  }
}
