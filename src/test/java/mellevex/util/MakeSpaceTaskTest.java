/*
 * Drives MakeSpaceTask against a sample site. setUp makes three studies with old receive dates.
 * Each test writes the disk_info file that the task reads, then checks the return code and which
 * studies remain in Dcstudy. keep records disk_info and limit.conf before a test overwrites them,
 * and restore in tearDown puts them back.
 */
package mellevex.util;

import static mellevex.imsession.SampleSite.keep;
import static mellevex.imsession.SampleSite.restore;
import static mellevex.imsession.SampleSite.sql;
import static mellevex.imsession.SampleSite.study;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The disk purge (MakeSpaceTask, as bin/imscript.sh runs it) on studies received long ago
 * (2.25.8809.1-3, 1999-01-01 to 03), with disk_info and limit.conf written here (and put back),
 * and isStudyDeletable.sh.
 */
public class MakeSpaceTaskTest {

  /**
   * The test studies are U plus 1 to 3. LOCK is the lock file of study 1, which the lock tests
   * write.
   */
  static final String U = "2.25.8809.", INFO = IMEnv.getEnv("VAR") + "/disk_info", LIMITS = IMEnv.getEnv("CONF") + "/limit.conf",
    LOCK = IMEnv.getEnv("VAR") + "/studylocks/" + U + "1.lock";
  Map<String, String> site;

  @Before
  public void setUp() throws Exception {
    site = keep(INFO, LIMITS);
    // The studylocks folder has to exist before a test can write LOCK.
    new File(LOCK).getParentFile().mkdirs();
    for (int i = 1; i <= 3; i++) {
      study(U + i);
      // Receive dates 19990101 to 19990103 make study 1 the oldest, so a purge picks it first.
      sql("UPDATE Dcstudy SET RCVDATE=?, RCVTIME='120000' WHERE STYIUID=?", "1999010" + i, U + i);
    }
  }

  @After
  public void tearDown() {
    restore(site);
    Helper.writeTextFile(LOCK, null);
  }

  /** Runs the purge on a disk of 1000 KB (so 250 KB are wanted: the default 10 + 15 percent). */
  static int purge(long free, String... cacheUsed) {
    // For free = 50 this writes USED=950 and FREE=50. The CACHE section names the same device and
    // gets one MYUSED line per argument.
    String info = "DATA:\nFS=/dev/x\nTOTAL=1000\nUSED=" + (1000 - free) + "\nFREE=" + free + "\nCACHE:\nFS=/dev/x\n";
    for (String c : cacheUsed) info += "MYUSED=" + c + "\n";
    Helper.writeTextFile(INFO, info);
    // The tests assert the return code of run: 0 after a purge, 1 when disk_info cannot be parsed.
    return new MakeSpaceTask().run(new String[0]);
  }

  static String left() throws Exception {
    // Lists the last digit of each remaining test study in UID order, so "1,2,3" means none was
    // deleted.
    return sql("SELECT group_concat(right(STYIUID, 1) ORDER BY STYIUID) FROM Dcstudy WHERE STYIUID LIKE ?", U + "%");
  }

  @Test
  public void nothingIsDeletedWhileCacheAndFreeSpaceReachTheLimits() throws Exception {
    assertEquals(0, purge(50, "100", "100")); // the MYUSED lines of a device add up: 200 + 50 = 250
    assertEquals(0, purge(250));
    for (String bad : new String[] { "DATA:\nTOTAL=1000\n", "DISKS:\n" }) { // a value before FS=, an unknown section
      Helper.writeTextFile(INFO, bad);
      assertEquals(1, new MakeSpaceTask().run(new String[0]));
    }
    // With NO_DELETE=true, even a disk with no free space deletes nothing and still returns 0.
    Helper.writeTextFile(LIMITS, "NO_DELETE=true\n");
    assertEquals(0, purge(0));
    assertEquals("1,2,3", left());
  }

  @Test
  public void theOldestDeletableStudiesGoUntilEnoughIsFreedThenSpaceIsMeasured() throws Exception {
    String[] du = { "du", "-Lksc", RepositoryHandler.getLocation(RepositoryHandler.DATA, U + 1),
      RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, U + 1) };
    // du -Lksc prints the total KB of both folders of study 1 on its last line, and the regex
    // keeps only that number.
    int kb = Integer.parseInt(Helper.runCommandEx(du, null).getOutput().replaceAll("(?s).*\n(\\d+)\ttotal$", "$1"));
    assertEquals(0, purge(250 - kb - 1, "0")); // one KB more than the oldest study frees
    // Study 1 alone leaves free space at 249 KB, one short of 250, so study 2 goes too.
    assertEquals("3", left());
    String info = Helper.readTextFile(INFO); // rewritten by checkspace.sh
    assertTrue(info, info.startsWith("DATA:\nFS=") && info.contains("\nCACHE:\nFS=") && info.contains("MYUSED="));
  }

  @Test
  public void lockedStudiesStayAndNoDeleteReportKeepsTheReports() throws Exception {
    // The lock keeps study 1 out of the purge.
    Helper.writeTextFile(LOCK, "ann");
    Helper.writeTextFile(LIMITS, "NO_DELETE=report\n");
    assertEquals(0, purge(249, "0"));
    assertEquals("1,2,3", left());
    // The outer query covers the locked study 1, which keeps i.dcm and r.dcm. The subquery covers
    // study 2, which is left with r.dcm only, and both its row and its file check show that.
    assertEquals("i.dcm,r.dcm r.dcm", sql("SELECT concat_ws(' ',group_concat(FNAME ORDER BY FNAME),"
      + "(SELECT group_concat(FNAME) FROM Dcobject WHERE STYIUID=?)) FROM Dcobject WHERE STYIUID=?", U + 2, U + 1));
    String data = RepositoryHandler.getLocation(RepositoryHandler.DATA, U + 2);
    assertTrue(new File(data, "r.dcm").exists() && !new File(data, "i.dcm").exists());
  }

  @Test
  public void isStudyDeletableTellsWhatKeepsAStudy() throws Exception {
    // The script runs with only HOME in its environment and prints the reason that keeps the
    // study.
    String[] cmd = { IMEnv.getEnv("CASES_HOME") + "/isStudyDeletable.sh", "-f", "-s", U + 1 }, env = { "HOME=" + IMEnv.getEnv("HOME") };
    // A plain study answers Directory. After the dontdelete flag is set it answers DontDelete, and
    // with the lock also present it answers Locked, so the lock is reported first. An unknown UID
    // answers None.
    assertEquals("Directory", Helper.runCommandEx(cmd, env).getOutput());
    new StoreState(U + 1).modify(Arrays.asList("--dontdelete", "yes"));
    assertEquals("DontDelete", Helper.runCommandEx(cmd, env).getOutput());
    Helper.writeTextFile(LOCK, "ann");
    assertEquals("Locked", Helper.runCommandEx(cmd, env).getOutput());
    cmd[3] = U + "none";
    assertEquals("None", Helper.runCommandEx(cmd, env).getOutput());
  }
}
