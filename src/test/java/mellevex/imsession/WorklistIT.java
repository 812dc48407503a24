/*
 * Integration tests that drive the work list page over HTTP as admin, on three studies inserted
 * here with UIDs 9.78.1 to 9.78.3. They cover paging, sorting, Open links, the export, the text
 * dump, row refresh, exact and refused filters, expiring contexts, a restricted user and saved
 * lists. The class setup first runs cleanup and then inserts the rows. Cleanup removes those rows,
 * the admin's saved list ittest, the itwl user's data folder and its Access row. Each test takes
 * the context id from one response and sends it back as cContext, so later requests reach the same
 * query.
 */
package mellevex.imsession;

import static mellevex.imsession.SampleSite.body;
import static mellevex.imsession.SampleSite.login;
import static mellevex.imsession.SampleSite.page;
import static mellevex.imsession.SampleSite.request;
import static mellevex.imsession.SampleSite.session;
import static mellevex.imsession.SampleSite.sql;
import static mellevex.imsession.SampleSite.write;
import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mellevex.lists.GenericUserList;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.IMKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The work list and its export, dump, row refresh and filter pop-up, and the saved lists (as
 * admin, on studies made here).
 */
public class WorklistIT {

  /**
   * Path of the work list page that every test requests, alone or with query parameters.
   */
  static final String WL = "/cases/index.jsp";

  @BeforeClass
  public static void studies() throws Exception {
    // Cleanup runs first, so rows or files left by an interrupted earlier run do not add to or
    // clash with what is inserted here.
    cleanup();
    // The dates rise with the UID, so the default newest-first order is 9.78.3, 9.78.2, 9.78.1.
    // Study 9.78.2 has NUMOFIMG 0, which the first test uses to expect no Open link.
    sql("INSERT INTO Dcstudy (STYIUID, SRCSTUDY, PNAME, PID, MODALITY, THEDATE, THETIME, MAINST, NUMOFIMG) VALUES "
      + "('9.78.1', '9.78.1', 'Ittest^Anna', 'I1', 'CT', '20240101', '100000', 10, 1),"
      + "('9.78.2', '9.78.2', 'Ittest^Bert', 'I2', 'MR', '20240102', '100000', 10, 0),"
      + "('9.78.3', '9.78.3', 'Ittest^Carl', 'I3', 'CT', '20240103', '100000', 10, 1)");
  }

  @AfterClass
  public static void cleanup() throws Exception {
    sql("DELETE FROM Dcstudy WHERE STYIUID LIKE '9.78.%'");
    // The admin's list named ittest, saved by filterPopUpAndSavedLists.
    new File(GenericUserList.getListFileName(0, "admin", "ittest")).delete();
    // The itwl user is made in exactRefusedFilters..., which writes its .access list under this
    // folder.
    Helper.removeDirectoryRecursively(IMEnv.getEnv("USERS_DATA") + "/itwl");
    sql("DELETE FROM Access WHERE ID=?", "itwl");
  }

  static List<String> rows(String page) {
    List<String> rows = new ArrayList<String>();
    // Collects, in page order, the quoted value of each var rowId_N = "..." line; in these pages
    // the values are study UIDs.
    for (Matcher m = Pattern.compile("var rowId_\\d+ = \"([^\"]*)\"").matcher(page); m.find();) rows.add(m.group(1));
    return rows;
  }

  static String context(String page) {
    Matcher m = Pattern.compile("var pageContext = \"([^\"]*)\"").matcher(page);
    // Fails the test when the page carries no context variable.
    assertTrue(m.find());
    return m.group(1);
  }

  @Test
  public void theWorkListPagesSortsAndOpens() throws Exception {
    String cookie = login("admin", "admin");
    // With cPageSize=2, page 1 shows two of the three matching studies.
    String p = page(WL + "?qf_PANM=Ittest*&cPageSize=2", null, cookie);
    assertTrue(p.contains("<TD CLASS=tabsel><A HREF=\"/cases/index.jsp\">Work List</A></TD>"));
    // Newest date first: 9.78.3 (20240103), then 9.78.2 (20240102).
    assertEquals(Arrays.asList("9.78.3", "9.78.2"), rows(p)); // tableparams.cfg: d_DATE
    // The Open link's key is built from the study UID and the session id, taken from the cookie
    // after '='; the page must carry it URL-encoded.
    String key = IMKey.genStudyKey("9.78.3", cookie.substring(cookie.indexOf('=') + 1));
    assertTrue(p.contains("cKey=" + Helper.URLEncode(key) + "&amp;cGr=9.78.3\">Open</A>"));
    assertFalse(p.contains("cGr=9.78.2")); // no images: no Open link
    String ctx = context(p);
    // The link to page 2 carries the same context instead of repeating the filter.
    assertTrue(p.contains("<A href=\"" + WL + "?cPage=2&cContext=" + ctx + "\">2</a>"));
    assertEquals(Arrays.asList("9.78.1"), rows(page(WL + "?cPage=2&cContext=" + ctx, null, cookie)));
    // cSorts=a_PANM sorts by patient name ascending: Anna, then Bert on a page of two.
    assertEquals(Arrays.asList("9.78.1", "9.78.2"), rows(page(WL + "?cPage=1&cContext=" + ctx + "&cSorts=a_PANM", null, cookie)));
  }

  @Test
  public void exportDumpAndRowRefresh() throws Exception {
    String cookie = login("admin", "admin");
    // cExport=true returns tab-separated text under an Excel content type.
    HttpURLConnection c = request(WL + "?qf_PANM=Ittest*&cExport=true", null, cookie);
    assertTrue(c.getContentType().startsWith("application/vnd.ms-excel"));
    String[] lines = body(c).split("\n");
    assertEquals("Date\tPatient Name\tPatient ID\tModality\tStudy Description\tStatus\t#Images", lines[0]);
    // One header line plus one line for each of the three studies gives four lines.
    assertEquals(4, lines.length);
    String p = page(WL + "?qf_PANM=Ittest*&cPageSize=1&cTestFriendly=1", null, cookie);
    // Keeps the text between the two markers; 30 is the length of the begin marker with its
    // newline.
    p = p.substring(p.indexOf("### Begin_Table's_Content ###\n") + 30, p.indexOf("### End_Table's_Content ###"));
    // Even with cPageSize=1, the dump holds three lines, one per study, starting with the newest.
    assertTrue(p, p.startsWith("20240103_100000\tIttest^Carl\tI3\tCT\t\t10\t1\n") && p.split("\n").length == 3);
    String ctx = context(page(WL + "?qf_PANM=Ittest*", null, cookie));
    // Each id_<uid>=<n> asks to refresh one row under index n. The known study 9.78.1 fills cell
    // c0_2 with its patient name; the unknown id gone fills c5_2 with &nbsp;.
    p = page(WL + "?cContext=" + ctx + "&id_9.78.1=0&id_gone=5", null, cookie);
    assertTrue(p.contains("<DIV id=\"c0_2\">Ittest^Anna</DIV>") && p.contains("<DIV id=\"c5_2\">&nbsp;</DIV>"));
    // A refresh answers with cells only, not a whole table.
    assertFalse(p.contains("<TABLE"));
  }

  @Test
  public void exactAndRefusedFiltersExpiredContextsAndTheAccessList() throws Exception {
    // The two names differ only in _ versus x, which tests whether _ is taken literally.
    for (String[] s : new String[][] { { "9.78.4", "Itwl^A_B", "20240104" }, { "9.78.5", "Itwl^AxB", "20240105" } })
      sql("INSERT INTO Dcstudy (STYIUID, SRCSTUDY, PNAME, THEDATE, MAINST, NUMOFIMG) VALUES (?, ?, ?, ?, 10, 1)", s[0], s[0], s[1], s[2]);
    String cookie = login("admin", "admin");
    // %5E is ^. The filter Itwl^A_B matches only 9.78.4, so _ is not a wildcard here.
    assertEquals(Arrays.asList("9.78.4"), rows(page(WL + "?qf_PANM=Itwl%5EA_B", null, cookie)));
    // %3F is ?, which stands for one character, so both studies match, newest first.
    assertEquals(Arrays.asList("9.78.5", "9.78.4"), rows(page(WL + "?qf_PANM=Itwl%5EA%3FB", null, cookie)));
    // %22 opens a quote that is never closed, and the page reports the filter as refused.
    assertTrue(page(WL + "?qf_PANM=%22Itwl", null, cookie).contains("<B>Patient Name</B> is refused: error parsing quoted"));

    // a context of an earlier login has expired; a disposable one is read, then dropped
    String ctx = context(page(WL + "?qf_PANM=Itwl*", null, cookie));
    // A new login makes the contexts of the earlier session unavailable.
    cookie = login("admin", "admin");
    assertTrue(page(WL + "?cContext=" + ctx, null, cookie).contains("This page has been expired (context " + ctx + " is missing)"));
    ctx = context(page(WL + "?qf_PANM=Itwl*", null, cookie));
    // A disposable context is still served once, with both rows, and is then gone, as the next
    // step checks.
    assertEquals(Arrays.asList("9.78.5", "9.78.4"), rows(page(WL + "?cContext=" + ctx + "&cDisposableContext=" + ctx, null, cookie)));
    assertTrue(page(WL + "?cContext=" + ctx, null, cookie).contains("has been expired"));

    // a restricted user may save lists, but none over the restriction
    write(GenericUserList.getListFileName(0, "itwl", ".access"), "qf_PANM=Itwl^A_B\n");
    cookie = session("itwl", IMTypeur.LIST_SAVING_RIGHT);
    // Saving a list under the name .access would replace the restriction, so the save does not
    // succeed.
    assertFalse(page(WL + "?qf_PANM=Itwl*&cSaveList=.access", null, cookie).contains("has been saved"));
    // The broader filter Itwl* still yields only 9.78.4 under the restriction.
    assertEquals(Arrays.asList("9.78.4"), rows(page(WL + "?qf_PANM=Itwl*", null, cookie)));
  }

  @Test
  public void filterPopUpAndSavedLists() throws Exception {
    String cookie = login("admin", "admin");
    String ctx = context(page(WL + "?qf_PANM=Ittest*", null, cookie));
    // The filter pop-up for PANM reads its current value from the context and targets the window
    // named by parentwindow.
    String p = page("/cases/filter.jsp?cField=PANM&cIndexPage=%2Fcases%2Findex.jsp&parentwindow=w&cContext=" + ctx, null, cookie);
    assertTrue(p.contains("target=\"w\"") && p.contains("name=\"qf_PANM\" value=\"Ittest*\""));
    // Saves the query of the context as the admin's list ittest.
    assertTrue(page(WL + "?cContext=" + ctx + "&cSaveList=ittest", null, cookie).contains("<B>ittest</B> has been saved"));
    p = page("/cases/lists.jsp?cShowSizes=true", null, cookie);
    // With cShowSizes, the row of admin/ittest shows owner, name and an item count of 3.
    assertTrue(p, Pattern.compile("cList_0=admin%2Fittest\">Open</A></TD>\n<TD [^>]*>admin</TD>\n<TD [^>]*>ittest</TD>\n<TD [^>]*>3</TD>").matcher(p).find());
    assertTrue(p.contains("getButton(\"showCounts.p\""));
    // Without cShowSizes, no #Items column is shown.
    assertFalse(page("/cases/lists.jsp", null, cookie).contains("<TH nowrap>#Items</TH>"));
    // cList_0=admin%2Fittest opens the saved list, which shows all three studies in the default
    // order.
    p = page(WL + "?cList_0=admin%2Fittest", null, cookie);
    assertTrue(p.contains("List: <B>ittest</B>"));
    assertEquals(Arrays.asList("9.78.3", "9.78.2", "9.78.1"), rows(p));
  }
}
