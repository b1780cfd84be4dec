/*
 * Drives the command-line entry point end to end. Each test feeds newline-separated commands
 * through standard input into Main.main for a directory, then checks the printed report, the files
 * left in the directory and the URLs added to the browser log. The browser log is shared by all
 * tests, so URL counts are taken relative to the count read before the run.
 */
package org.zeroturnaround.javarebel.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatisticsTest.listenerDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserControllerTest;

public class MainTest {

  /**
   * Swaps in the commands as standard input and a UTF-8 capture as standard output. Both are
   * restored in the finally block, so a failing run cannot leave later tests reading from or
   * printing into these streams.
   */
  private static String run(File dir, String commands) throws Exception {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setIn(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      Main.main(new String[] { dir.getPath() });
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    return printed.toString("UTF-8");
  }

  @Test
  public void commandsAreRecordedReportedAndRegisteredOnce() throws Exception {
    File dir = listenerDir();
    // A legacy reload log holding one reload at timestamp 1000, far outside the last 30 days; the
    // migrate command turns it into repository history.
    Files.write(new File(dir, "javarebel.stats").toPath(), "1000\n".getBytes(StandardCharsets.UTF_8));
    int opened = BrowserControllerTest.openedUrls().size();

    String printed = run(dir, "migrate\nstartup\nreload web shop\n\nremote-sync\nitem container TOMCAT 9.0\n"
        + "metrics\nstats-message\nregister\n");
    // The reload command adds one reload in the last 30 days, and the migrated one counts only in
    // the total, giving 1 and 2.
    assertTrue(printed, printed.contains("redeploy-count-last-30-days: 1\n"));
    assertTrue(printed, printed.contains("total-redeploy-count: 2\n"));
    assertTrue(printed, printed.contains("total-remote-sync-count: 1\n"));
    assertTrue(printed, printed.contains("used-container: TOMCAT 9.0\n"));
    assertTrue(printed, printed.contains("TRACKED_RELOAD_COUNT : 2,"));
    assertTrue(printed, printed.contains("app-server=TOMCAT\n"));
    assertTrue(printed, printed.contains("reload.count-total=2\n"));
    assertTrue(new File(dir, "stats.repository").length() > 0);
    // migrate deletes the legacy log once its data is in stats.repository.
    assertFalse(new File(dir, "javarebel.stats").exists());
    assertEquals(opened + 1, BrowserControllerTest.awaitOpened(opened + 1).size());

    // A second run on the same directory still sees the total of 2, so the counts were persisted.
    // A second register opens no further page, and the pause gives a late browser process time to
    // log before the count is checked.
    printed = run(dir, "metrics\nregister\n");
    assertTrue(printed, printed.contains("total-redeploy-count: 2\n"));
    Thread.sleep(200);
    assertEquals(opened + 1, BrowserControllerTest.openedUrls().size());

    Main main = new Main(dir);
    // Commands with a missing or extra argument, or an unknown name, are refused with false.
    assertFalse(main.run(new String[] { "reload" }));
    assertFalse(main.run(new String[] { "item", "container", "TOMCAT" }));
    assertFalse(main.run(new String[] { "startup", "now" }));
    assertFalse(main.run(new String[] { "unknown" }));
  }

  @Test
  public void migrateWithoutLegacyStatisticsLeavesTheHistoryIntact() throws Exception {
    String printed = run(listenerDir(), "migrate\nreload web\nmetrics\n");
    assertTrue(printed, printed.contains("nothing to migrate"));
    assertTrue(printed, printed.contains("history-length-in-days: 1\n"));
  }
}
