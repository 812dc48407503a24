/*
 * Checks the priors page, the worklist's prior expansion and getpbs.jsp with lockedstudies.jsp
 * over HTTP, on the database rows that PriorToolboxTest.setUp writes. Before each test, setUp
 * rebuilds those rows, creates study 1's data folder and deletes its lock file, so getpbs starts
 * from an unlocked study. get keeps the last answer's content type in a field, which a test reads
 * after the body.
 */
package mellevex.jsputil;

import static mellevex.imsession.SampleSite.body;
import static mellevex.imsession.SampleSite.request;
import static mellevex.imsession.SampleSite.session;
import static mellevex.imsession.SampleSite.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/**
 * The priors page /cases/priors.jsp and the viewer's /cases/getpbs.jsp (with lockedstudies.jsp)
 * of the running web app, on the studies of PriorToolboxTest.
 */
public class PriorPagesIT {

  static final String U = PriorToolboxTest.U;
  /**
   * Set by each get, so it always holds the content type of the most recent answer.
   */
  String contentType;

  String get(String cookie, String path) throws Exception {
    HttpURLConnection c = request(path, null, cookie);
    contentType = c.getContentType();
    return body(c);
  }

  @Before
  public void setUp() throws Exception {
    new PriorToolboxTest().setUp();
    new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, U + "1")).mkdirs();
    // A lock file left by an earlier run would make getpbs answer the lock form instead of the
    // manifest.
    new File(IMEnv.getEnv("VAR") + "/studylocks/" + U + "1.lock").delete();
  }

  @Test
  public void priorsPageListsTheOtherStudiesOfThePatient() throws Exception {
    String cookie = session("prior1", "O");
    String page = get(cookie, "/cases/priors.jsp?cStudy=" + U + "1&cRelevName=Smith&cFields=SYUI,MODY&cBack=/index.jsp");
    assertTrue(page.contains("Relevant studies of Smith") && page.contains("<TH>Modality</TH>"));
    // The current study itself is not listed among its priors.
    assertFalse(page.contains("<TD>" + U + "1<"));
    // Local priors come from Dcstudy and archive ones from the Archive catalogue, each labelled
    // with its source.
    for (String s : new String[] { "LOCAL</TD><TD>" + U + "2<", "LOCAL</TD><TD>" + U + "4<", "ARCHIVE</TD><TD>" + U + "A1<" })
      assertTrue(s, page.contains(s));
    assertFalse(get(cookie, "/cases/priors.jsp?cLocalOnly=true&cStudy=" + U + "1").contains("ARCHIVE"));
    // Study 9 is the only study of its patient, so it has no prior rows at all.
    assertFalse(get(cookie, "/cases/priors.jsp?cStudy=" + U + "9").contains("<TD>"));
    // newest first, the current study 1 is left out before paging: 2 3 | 4
    page = get(cookie, "/cases/priors.jsp?cLocalOnly=true&cStudy=" + U + "1&cPageSize=2&cFields=SYUI");
    // Newest first, page 1 holds 2 (2023) and 3 (2022), and a Next link leads to page 2.
    assertTrue(page.contains(U + "2<") && page.contains(U + "3<") && page.contains("cPage=2\">Next"));
    page = get(cookie, "/cases/priors.jsp?cLocalOnly=true&cStudy=" + U + "1&cPageSize=2&cFields=SYUI&cPage=2");
    assertTrue(page.contains(U + "4<") && !page.contains(U + "3<") && !page.contains("Next"));
  }

  @Test
  public void worklistRowsExpandToTheirPriors() throws Exception {
    String page = get(session("prior1", "O"), "/cases/index.jsp?qf_PAID=7707P1&cExpMode=all+priors"), rows = "";
    assertTrue(page.contains("<OPTION SELECTED>all priors</OPTION>"));
    // each study, then its priors (expArray true), local ones first
    for (Matcher m = Pattern.compile("rowId_\\d+ = \"" + Pattern.quote(U) + "(\\w+)\";\nexpArray\\[\\d+\\]=(\\w+)").matcher(page); m.find();)
      rows += (m.group(2).equals("true") ? " +" : " ") + m.group(1);
    assertTrue(rows, rows.startsWith(" 1 +2 +3 +4 +A1 2 +1 +3 +4 +A1 3 "));
  }

  @Test
  public void getpbsAnswersTheManifestTheLockFormOrTheError() throws Exception {
    // The session id is the cookie value after '='; the manifest and the study key below both use
    // it.
    String cookie = session("prior1", "ORT"), sid = cookie.substring(cookie.indexOf('=') + 1);
    String manifest = get(cookie, "/cases/getpbs.jsp?cGr=" + U + "1");
    assertTrue(contentType.startsWith("application/pb-study"));
    for (String s : new String[] { "# Local: true", "# SessionID: " + sid, "# UserName: prior1", "# Radiologists: ",
                                   "Dr prior1", "# Modality: CT", "# StudyURL: http", "herpa.jsp?f=" + U + "1", "# PackedNo: 0" })
      assertTrue(s, manifest.contains(s));
    // The manifest names a view session whose .vid file records the opened study and its status
    // 10.
    String vid = manifest.replaceAll("(?s).*# ViewSessionID: (\\S+).*", "$1");
    assertEquals("[" + U + "1]\nSTATUS 10\n", Helper.readTextFile(IMEnv.getEnv("LOGIN_TMP") + "/" + vid + ".vid"));
    assertTrue(Helper.readTextFile(IMEnv.getEnv("VAR") + "/log/local1.log").contains("INFO STUDY open prior1 - " + U + "1 QUIXOTE^DON CT"));

    // A lock owned by another user makes getpbs answer a form that posts to lockedstudies.jsp
    // instead of the manifest.
    write(IMEnv.getEnv("VAR") + "/studylocks/" + U + "1.lock", "other");
    String form = get(cookie, "/cases/getpbs.jsp?cGr=" + U + "1");
    assertTrue(form.contains("ACTION=\"lockedstudies.jsp\"") && form.contains("NAME=\"cLocked\" VALUE=\"" + U + "1\""));
    assertTrue(get(cookie, "/cases/lockedstudies.jsp?cGr=" + U + "1&cLocked=" + U + "1").contains("is locked by other"));
    // cDontCheckLock skips the lock and yields the manifest again.
    assertTrue(get(cookie, "/cases/getpbs.jsp?cDontCheckLock=true&cGr=" + U + "1").contains("# PackedNo: 0"));

    cookie = session("prior2", "O");
    // A filter that matches no patient takes the read right for the study away from prior2.
    write(IMEnv.getEnv("USERS_DATA") + "/prior2/filters/.access.rec", "qf_PAID=NOBODY\n");
    assertTrue(get(cookie, "/cases/getpbs.jsp?cGr=" + U + "1&cKey=bad").contains("no right to read"));
    // A study key made from the study UID and prior2's session id restores access despite the
    // filter.
    assertTrue(get(cookie, "/cases/getpbs.jsp?cGr=" + U + "1&cKey=" + Helper.URLEncode(IMKey.genStudyKey(U + "1", cookie.substring(cookie.indexOf('=') + 1)))).contains("# PackedNo: 0"));
  }
}
