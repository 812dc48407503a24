/*
 * Tests PriorToolbox and the prior expansion of worklist rows on rows written straight into
 * Dcstudy and Archive. setUp deletes every row carrying the 2.25.7707. prefix, inserts the fixture
 * studies, deletes their storestate records and writes refcount records. It then builds an admin
 * session with an empty IMRequest whose properties tests set for sorting and paging, and snapshots
 * prior.cfg and initialsMatching.cfg, which tearDown restores. rows flattens a RelevantResult into
 * SOURCE:id strings so that a whole result compares as one list.
 */
package mellevex.jsputil;

import static mellevex.imsession.SampleSite.dicom;
import static mellevex.imsession.SampleSite.freePort;
import static mellevex.imsession.SampleSite.keep;
import static mellevex.imsession.SampleSite.restore;
import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.SingleRowResult;
import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Relevant priors, their auto-retrieval and the expansion of worklist rows, on studies of the local
 * MariaDB made here (UIDs 2.25.7707.*): patient 7707P1 has the studies 1 (current, CT), 2 (CT), 3 (MR) and
 * 4 (CT), and A1 (CT) and 2 in the archive catalogue; patient 7707P2, with similar initials, has 9.
 */
public class PriorToolboxTest {

  /**
   * Ends with a dot, so U + "1" gives 2.25.7707.1 and stripping U.length() yields the short id.
   */
  static final String U = "2.25.7707.";
  static final String PRIOR_CFG = IMEnv.getEnv("PRIOR_VAR") + "/prior.cfg";
  static final String INITIALS_CFG = IMEnv.getEnv("CONF") + "/initialsMatching.cfg";
  IMSession is;
  Map<String, String> configs;

  static void study(String table, String id, String pid, String name, String mod, String date) throws Exception {
    // Every study gets the time 120000, so its date alone orders the studies.
    sql("INSERT INTO " + table + " (STYIUID, PID, PNAME, MODALITY, THEDATE, THETIME) VALUES (?,?,?,?,?,'120000')",
        U + id, pid, name, mod, date);
    // Local studies are their own source study with MAINST 10, the status checkStudyStatus
    // accepts; archive rows get the location ARCHIVE1.
    if (table.equals("Dcstudy")) sql("UPDATE Dcstudy SET SRCSTUDY=STYIUID, MAINST=10 WHERE STYIUID=?", U + id);
    else sql("UPDATE Archive SET RSRC='ARCHIVE1' WHERE STYIUID=?", U + id);
  }

  @Before
  public void setUp() throws Exception {
    for (String t : new String[] { "Dcstudy", "Dcobject", "Archive" }) sql("DELETE FROM " + t + " WHERE STYIUID LIKE ?", U + "%");
    study("Dcstudy", "1", "7707P1", "QUIXOTE^DON", "CT", "20240101");
    study("Dcstudy", "2", "7707P1", "QUIXOTE^DON", "CT", "20230101");
    study("Dcstudy", "3", "7707P1", "QUIXOTE^DON", "MR", "20220101");
    study("Dcstudy", "4", "7707P1", "QUIXOTE^DON", "CT", "20210101");
    study("Dcstudy", "9", "7707P2", "QUINN^DORA", "CT", "20200101");
    study("Archive", "A1", "7707P1", "QUIXOTE^DON", "CT", "20190101");
    // Study 2 is both local and in the archive, so one study appears under two sources.
    study("Archive", "2", "7707P1", "QUIXOTE^DON", "CT", "20230101");
    for (String s : new String[] { "1", "2", "3", "4", "9", "A1", "Q" }) {
      new File(IMEnv.getEnv("VAR") + "/storestate/" + U + s + ".rec").delete();
      // Each study, including the retrieved Q, gets a refcount record for its directory under its
      // encoded name.
      Helper.writeTextFile(IMEnv.getEnv("VAR") + "/refcount/STUDYDIR/" + Helper.encodeByRty(U + s) + ".rec", null);
    }
    is = new IMSession(null, null, null);
    is.regID = "admin";
    is.regRights = "ORT";
    is.imRequest = new IMRequest();
    configs = keep(PRIOR_CFG, INITIALS_CFG);
  }

  @After
  public void tearDown() throws Exception {
    restore(configs);
    Thread.sleep(5); // the config readers see a change by the time of the file
  }

  /** "SOURCE:id" of each row (ids without the prefix). */
  static List<String> rows(RelevantResult r) {
    List<String> l = new ArrayList<String>();
    while (r.next()) l.add(r.getRecordSource() + ":" + r.getValue("SYUI").substring(U.length()));
    return l;
  }

  RelevantResult priors(String study, int mode) {
    // Only the study and the mode vary; the remaining arguments stay null or false.
    return PriorToolbox.getPriorResult(is, U + study, null, mode, null, false);
  }

  @Test
  public void sortedAndPagedByTheRequest() {
    // Ascending by date with two rows per page, page 1 holds A1 (2019) and 4 (2021), so page 2
    // shows 3 (2022) then 2 (2023).
    is.imRequest.setProperty("cSorts", "a_DATE");
    is.imRequest.setProperty("cPageSize", "2");
    is.imRequest.setProperty("cPage", "2");
    RelevantResult r = priors("1", RelevantResult.MODE_NORMAL);
    assertEquals("[LOCAL:3, LOCAL:2]", rows(r).toString());
    // countAll counts every matching row, not only those on the current page.
    assertEquals(5, r.countAll());
    assertEquals(4, r.getLocalOpenableCount());
    // modes 2, 4 and 8 list every row; 8 only the auto-retrieve priors (newest 2 CT ones)
    assertEquals(5, rows(priors("1", RelevantResult.MODE_ALL)).size());
    assertEquals(5, rows(priors("1", RelevantResult.MODE_AUTORETRIEVE)).size());
    // The relevant priors are the two newest CT ones, 2 and 4, still ordered ascending by the
    // request's cSorts.
    assertEquals("[LOCAL:4, LOCAL:2]", rows(priors("1", RelevantResult.MODE_RELEVANTS)).toString());
  }

  @Test
  public void patientNamesMatchByInitials() throws Exception {
    Helper.writeTextFile(PRIOR_CFG, "# by name\nPANM\n");
    // Matching by patient name in mode 0 lists the current study too, while QUINN^DORA stays out.
    assertEquals("[LOCAL:1, LOCAL:2, LOCAL:3, LOCAL:4, ARCHIVE:A1]", rows(priors("1", 0)).toString());
    Helper.writeTextFile(INITIALS_CFG, "matchInitials=true\nseparator=^\n");
    // With initials matching on ^ both names reduce to Q and D, so study 9 of the other patient
    // joins the list.
    assertEquals("[LOCAL:1, LOCAL:2, LOCAL:3, LOCAL:4, LOCAL:9, ARCHIVE:A1]", rows(priors("1", 0)).toString());
  }

  @Test
  public void worklistRowsExpandToTheirPriors() {
    String[] expected = { "relevant priors", "[2, 4]", "all priors", "[2, 3, 4, A1]" };
    for (int i = 0; i < expected.length; i += 2) {
      final String mode = expected[i];
      // The instance initializer of an anonymous subclass sets m_expMode before the constructor's
      // result is used.
      WorklistTableParams wp = new WorklistTableParams("admin") {{ m_expMode = mode; }};
      wp.setDefaultFields(new String[] { "SYUI", "MODY" });
      java.util.Properties f = new java.util.Properties();
      f.setProperty("SYUI", U + "1");
      wp.setDefaultFilters(f);
      WorklistResult wr = new WorklistResult(IMBaseFieldManager.DEFAULTFIELDMANAGER, wp, true);
      assertTrue(wr.next());
      List<String> ids = new ArrayList<String>();
      for (SingleRowResult r : wr.expandRow(is, false)) ids.add(r.getRowID().substring(U.length()));
      assertEquals(expected[i + 1], ids.toString());
      // The expanded count must equal the number of rows expandRow returned.
      assertEquals(ids.size(), wr.getExpandedRowCount(is));
      // Only local priors count here: 2, 3 and 4 for all priors, 2 and 4 for relevant ones.
      assertEquals(mode.startsWith("all") ? 3 : 2, wr.expandRow(is, true).length); // my reports only: local
    }
  }

  @Test
  public void ordersStartTheAutoRetrieveOnceTheirStatusIsReached() throws Exception {
    // MAINST 10 passes the status check and -1 fails it.
    assertTrue(PriorToolbox.checkStudyStatus(U + "1"));
    sql("UPDATE Dcstudy SET MAINST=-1 WHERE STYIUID=?", U + "1");
    assertFalse(PriorToolbox.checkStudyStatus(U + "1"));
    PriorToolbox.startAutoretrieving(U + "1");
    // The start shows up as a logged autoretrieve.sh call with the study UID and "start".
    assertTrue(Helper.readTextFile(IMEnv.getEnv("VAR") + "/log/stubs.log").contains("autoretrieve.sh " + U + "1 start"));
  }

  @Test
  public void qrRetrieveMovesTheStudyFromADeviceWithTheRetrieveService() throws Exception {
    File dir = new File("target/qrdevice").getAbsoluteFile();
    Helper.removeDirectoryRecursively(dir.getPath());
    dir.mkdirs();
    int[] ports = { freePort(), freePort() };
    // The script runs a listener on the first free port, with the second port and the directory
    // passed to it; the process is destroyed in finally.
    Process device = new ProcessBuilder("bash", "stubs/qrdevice.sh", "" + ports[0], "" + ports[1], dir.getPath()).start();
    try {
      dicom(new File(dir, "q.dcm"), U + "Q", "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + U + "Q.1]\n"
        + "(0010,0020) LO [7707P1]\n(0020,000e) UI [" + U + "Q.0]\n", false);
      // Polls with echoscu, up to 50 times 100 ms, until the device accepts an association.
      for (int i = 0; i < 50 && Helper.runCommand(new String[] { "echoscu", "-aec", "QRSTANDIN", "127.0.0.1", "" + ports[0] }) != 0; i++)
        Thread.sleep(100);
      // Stores the test object into the device so it has something to retrieve.
      assertEquals(0, Helper.runCommand(new String[] { "storescu", "-aec", "QRSTANDIN", "127.0.0.1", "" + ports[0], dir + "/q.dcm" }));
      sql("DELETE FROM Target WHERE ID='QRDEV'");
      sql("DELETE FROM DevService WHERE DEVICE='QRDEV'");
      // The device row points at the listener's port and AE title; Target and DevService rows are
      // deleted first in case an earlier run left them.
      sql("INSERT INTO Target (ID, TYPE, HOST, PORT, AE) VALUES ('QRDEV', 'D', '127.0.0.1', ?, 'QRSTANDIN')", "" + ports[0]);
      assertFalse(PriorToolbox.startRetrieveFromQR("QRDEV", U + "Q", is)); // no retrieve service
      sql("INSERT INTO DevService (DEVICE, SERVICE) VALUES ('QRDEV', 'ARtv')");
      assertFalse(PriorToolbox.isStagedQR(U + "Q"));
      assertTrue(PriorToolbox.startRetrieveFromQR("QRDEV", U + "Q", is));
      // The retrieve must have moved the object back, where it lands under its SOP class prefix
      // and instance UID.
      assertTrue(new File(dir, "received/SC." + U + "Q.1").exists());
      assertTrue(PriorToolbox.isStagedQR(U + "Q"));
      // A wrong AE title makes the retrieve fail and return false.
      sql("UPDATE Target SET AE='NOSUCHAE' WHERE ID='QRDEV'");
      assertFalse(PriorToolbox.startRetrieveFromQR("QRDEV", U + "Q", is));
    } finally {
      device.destroy();
      sql("DELETE FROM Target WHERE ID='QRDEV'");
      sql("DELETE FROM DevService WHERE DEVICE='QRDEV'");
    }
  }
}
