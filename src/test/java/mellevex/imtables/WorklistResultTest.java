/*
 * Unit tests that build WorklistResult directly, over a session from IMRequestTest and three
 * studies 9.77.1 to 9.77.3. Object rows put two CT objects in 9.77.1 and one in 9.77.3. Setup
 * writes an .access list for test_wluser that allows only studies 1 and 3. It also makes
 * repository data folders for studies 1 and 2 only, which the access checks rely on. The worklist
 * helper adds the filter Wltest* unless a PANM filter is given, and always asks for the PANM
 * field. The rows helper walks the result with next and collects SYUI.
 */
package mellevex.imtables;

import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import mellevex.http.IMRequestTest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.util.Check;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The worklist query over studies made here and its rules (sorting, filters, paging, result
 * limit, access filter), the counts of saved lists and the study access checks.
 */
public class WorklistResultTest {

  /** a user whose .access list shows the studies 1 and 3 only */
  static final String USER = "test_wluser";

  @BeforeClass
  public static void studies() throws Exception {
    // Removes leftovers of an interrupted run before inserting.
    cleanup();
    // MAINST is 10, 20 and 30, so a status filter picks one study. 9.77.2 has no images.
    sql("INSERT INTO Dcstudy (STYIUID, SRCSTUDY, PNAME, PID, MODALITY, THEDATE, THETIME, MAINST, NUMOFIMG) VALUES "
      + "('9.77.1', '9.77.1', 'Wltest^Anna', 'W1', 'CT', '20240101', '100000', 10, 1),"
      + "('9.77.2', '9.77.2', 'Wltest^Bert', 'W2', 'MR', '20240102', '100000', 20, 0),"
      + "('9.77.3', '9.77.3', 'Wltest^Carl', 'W3', 'CT', '20240103', '100000', 30, 1)");
    // With two CT objects in 9.77.1, a count that joins Dcobject must count studies, not objects:
    // 2 rather than 3.
    sql("INSERT INTO Dcobject (STYIUID, SOPIUID, OMODALITY) VALUES ('9.77.1', '9.77.1.1', 'CT'), ('9.77.1', '9.77.1.2', 'CT'), ('9.77.3', '9.77.3.1', 'CT')");
    IMProperties access = new IMProperties();
    // The two allowed study UIDs are separated by ;.
    access.setProperty("qf_SYUI", "9.77.1;9.77.3");
    access.recWrite(GenericUserList.getListFileName(0, USER, ".access"));
    // No folder is made for 9.77.3, so studyAccess sees it as a nonexisting study.
    new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, "9.77.1")).mkdirs();
    new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, "9.77.2")).mkdirs();
  }

  @AfterClass
  public static void cleanup() throws Exception {
    sql("DELETE FROM Dcstudy WHERE STYIUID LIKE '9.77.%'");
    sql("DELETE FROM Dcobject WHERE STYIUID LIKE '9.77.%'");
    Helper.removeDirectoryRecursively(IMEnv.getEnv("USERS_DATA") + "/" + USER);
    // Only studies 1 and 2 have folders to remove.
    for (int i = 1; i <= 2; i++) Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.DATA, "9.77." + i));
  }

  /** The Wltest studies of a request with these parameters, listed for user (admin: unrestricted). */
  static WorklistResult worklist(String user, boolean admin, String... params) {
    List<String> all = new ArrayList<String>(Arrays.asList(params));
    // params alternate name and value. The check finds qf_PANM among the names, so a caller's own
    // PANM filter replaces Wltest*.
    if (!all.contains("qf_PANM")) all.addAll(Arrays.asList("qf_PANM", "Wltest*"));
    all.addAll(Arrays.asList("cFields", "PANM"));
    IMSession s = IMRequestTest.session(user, "wl", all.toArray(new String[0]));
    // The admin flag given to WorklistTableParams decides whether the user's access list applies.
    return new WorklistResult(IMBaseFieldManager.DEFAULTFIELDMANAGER, new WorklistTableParams(s, user, admin), false);
  }

  static List<String> rows(WorklistResult wr) {
    List<String> rows = new ArrayList<String>();
    while (wr.next()) rows.add(wr.getValue("SYUI"));
    return rows;
  }

  @Test
  public void theQueryFiltersAndSorts() {
    WorklistResult wr = worklist("admin", true, "cSorts", "d_PAID");
    String sql = wr.createQuery("");
    // The requested sort comes first, with date, time and study UID appended after it, so equal
    // keys still order the same way.
    assertTrue(sql, sql.contains("PNAME LIKE 'Wltest%'") && sql.endsWith(" ORDER BY PID DESC,THEDATE,THETIME,s.STYIUID"));
    // Patient ids W3, W2, W1 in descending order.
    assertEquals(Arrays.asList("9.77.3", "9.77.2", "9.77.1"), rows(wr));
    assertEquals(3, wr.countAll());
    assertEquals(Arrays.asList("9.77.1", "9.77.3"), rows(worklist("admin", true, "qf_MODY", "CT", "cSorts", "a_PANM")));
    // qf_STAT=20 matches MAINST 20, which only 9.77.2 has.
    assertEquals(Arrays.asList("9.77.2"), rows(worklist("admin", true, "qf_STAT", "20")));
    assertEquals(Arrays.asList("9.77.1", "9.77.2"), rows(worklist("admin", true, "qf_PANM", "Wltest^A*;Wltest^B*")));
  }

  @Test
  public void pagesEndWhereTheRowsEnd() {
    // Each entry gives the page number, then the expected rows. Page 3 lies past the end and is
    // empty.
    String[][] pages = { { "1", "9.77.1", "9.77.2" }, { "2", "9.77.3" }, { "3" } };
    for (String[] p : pages) {
      WorklistResult wr = worklist("admin", true, "cPageSize", "2", "cPage", p[0]);
      assertEquals(Arrays.asList(p).subList(1, p.length), rows(wr));
      // countAll counts the whole query, 3, whichever page was read.
      assertEquals("page " + p[0], 3, wr.countAll()); // also after a partial last page
    }
  }

  @Test
  public void theResultLimitShowsAsManyRows() {
    // A limit of 2 stops after two rows. countAll then reports the limit, and the result is marked
    // incomplete.
    WorklistResult wr = worklist("admin", true, "cResultLimit", "2");
    assertEquals(Arrays.asList("9.77.1", "9.77.2"), rows(wr));
    assertEquals(2, wr.getLimit());
    assertEquals(2, wr.countAll());
    assertFalse(wr.isComplete());
    wr = worklist("admin", true, "cResultLimit", "3");
    assertEquals(3, rows(wr).size());
    // A limit equal to the number of matches, 3, gives a complete result.
    assertTrue(wr.isComplete());
  }

  @Test
  public void theAccessListRestrictsRowsCountsAndNeighbours() throws Exception {
    assertEquals(Arrays.asList("9.77.1", "9.77.3"), rows(worklist(USER, false)));
    // The same user with the admin flag sees all three studies.
    assertEquals(3, rows(worklist(USER, true)).size()); // an administrator is not restricted
    // Both allowed studies have CT objects, and 9.77.1 has two of them, yet the count is 2.
    WorklistResult wr = worklist(USER, false, "qf_OMOD", "CT", "cFields", "OMOD"); // the count joins Dcobject
    assertEquals(2, wr.countAll());
    // The params are built from the user alone; setGlobal then drops the where clause, so only the
    // access list limits rows.
    wr = new WorklistResult(IMBaseFieldManager.DEFAULTFIELDMANAGER, new WorklistTableParams(USER), true);
    wr.setGlobal(true); // no where clause at all
    Properties row = new Properties();
    row.setProperty("DATE", "20240101_100000");
    row.setProperty("SYUI", "9.77.1");
    // Around 9.77.1 there is no earlier row. The next row is 9.77.3, because the access list hides
    // 9.77.2.
    assertArrayEquals(new String[] { null, "9.77.3" }, wr.getNeighbourRowsByValues(row));
  }

  @Test
  public void savedListsAreCounted() {
    IMProperties list = new IMProperties();
    list.setProperty("qf_PANM", "Wltest*");
    // A list with an empty name. Its count is 2 because the owner's access list applies.
    list.recWrite(GenericUserList.getListFileName(0, USER, ""));
    assertEquals(2, GenericUserList.countListElements(new ListDescriptor(0, USER, ""))); // restricted
    list.setProperty("qf_MODY", "MR");
    list.recWrite(GenericUserList.getListFileName(0, USER, "mr"));
    // The only MR study is 9.77.2, which the access list hides.
    assertEquals(0, UserListResult.studyCounter(USER, "mr"));
    list.setProperty("qf_MODY", "*");
    // The same properties are reused: qf_PANM stays Wltest*, and qf_MODY is widened back to *.
    list.setProperty("qf_OMOD", "CT"); // an object field that the count does not list, two objects in 9.77.1
    list.recWrite(GenericUserList.getListFileName(0, USER, "omod"));
    // Studies 9.77.1 and 9.77.3 are counted once each, though 9.77.1 has two matching objects.
    assertEquals(2, UserListResult.studyCounter(USER, "omod"));
    // A list file that does not exist counts 0.
    assertEquals(0, UserListResult.studyCounter(USER, "missing"));
  }

  @Test
  public void studyAccess() {
    // A bare session whose id is P123.
    IMSession s = new IMSession(null, null, null);
    s._sid = "P123";
    WorklistResult wr = new WorklistResult(IMBaseFieldManager.DEFAULTFIELDMANAGER, new WorklistTableParams(USER), true);
    // 9.77.3 is in the access list but has no data folder.
    assertTrue(new Check("9.77.3", null).hasAccess(s, wr).startsWith("A nonexisting study")); // no folder
    Check c = new Check("9.77.1", "wrong");
    // 9.77.1 is allowed and has a folder. The wrong key is ignored and not kept.
    assertNull(c.hasAccess(s, wr)); // in the access list: the key is not needed
    assertNull(c.getKey());
    // 9.77.2 is outside the access list, so a wrong or missing key is refused.
    assertTrue(new Check("9.77.2", "wrong").hasAccess(s, wr).endsWith("no right to read."));
    assertTrue(new Check("9.77.2", null).hasAccess(s, wr).endsWith("no right to read."));
    // A key generated from the UID and the session id without its leading P, here 123, grants
    // access.
    assertNull(new Check("9.77.2", IMKey.genStudyKey("9.77.2", "123")).hasAccess(s, wr)); // "P" left out
    // With rights T, the check fails when both flags are false and passes when the first is true.
    // R passes with the second flag true, and O passes with both false.
    s.regRights = "T";
    assertNotNull(Check.checkRights(s, false, false));
    assertNull(Check.checkRights(s, true, false));
    s.regRights = "R";
    assertNull(Check.checkRights(s, false, true));
    s.regRights = "O";
    assertNull(Check.checkRights(s, false, false));
  }
}
