/*
 * Drives the running web app over HTTP through the SampleSite helpers: each test logs in, fetches
 * a page, pulls a link or form out of its HTML with find or a regex, and follows it, checking the
 * answer's status, content type or text. The two studies are made once before all tests and shared
 * by them. The .vmd test borrows DevicesIT's static cookie and request helpers, and snapshots and
 * restores the device configs around the device it adds, removing it in a finally block.
 */
package mellevex.jsputil;

import static mellevex.imsession.SampleSite.BASE;
import static mellevex.imsession.SampleSite.body;
import static mellevex.imsession.SampleSite.keep;
import static mellevex.imsession.SampleSite.login;
import static mellevex.imsession.SampleSite.page;
import static mellevex.imsession.SampleSite.request;
import static mellevex.imsession.SampleSite.restore;
import static mellevex.imsession.SampleSite.session;
import static mellevex.imsession.SampleSite.sql;
import static mellevex.imsession.SampleSite.study;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages that the worklist, the report layout, the split page, the tabs and the admin pages
 * link: reportview.jsp, redictate.jsp, frame.jsp, the Archive, Info and Accounting tabs, the
 * worklist's batch form, the admin links and the .vmd download, on the studies 2.25.8812.1 and .2
 * (SampleSite.study: a CT image and a report each).
 */
public class PagesIT {

  /**
   * Both studies are found by the worklist filter qf_PAID=P2.25.8812 used below.
   */
  static final String S1 = "2.25.8812.1", S2 = "2.25.8812.2";

  @BeforeClass
  public static void studies() throws Exception {
    study(S1);
    study(S2);
  }

  /** The first group of the pattern in the text. */
  static String find(String regex, String text) {
    // Only the first match counts, and a missing match fails the test with the pattern as its
    // message.
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(regex, m.find());
    return m.group(1);
  }

  @Test
  public void theStatusLinkShowsTheReportAndGoesBack() throws Exception {
    String cookie = login("admin", "admin");
    // The worklist row of S1 carries a link to reportview.jsp for that study; its query string, up
    // to the closing quote, is kept.
    String report = find("href=\"(/cases/reportview.jsp\\?cGr=" + S1 + "[^\"]*)\"", page("/cases/index.jsp?qf_PAID=P2.25.8812", null, cookie));
    String p = page(report, null, cookie);
    assertTrue(p, p.contains("Patient: Doe^Jane") && p.contains("Smith^Ann"));
    // The Back link is an absolute URL, so BASE is stripped before page() fetches it as a path.
    String back = find("<A HREF=\"([^\"]*)\">Back</A>", p);
    assertTrue(back, back.startsWith(BASE + "/cases/index.jsp"));
    // Going back lands on the worklist with the Cases tab selected.
    assertTrue(page(back.substring(BASE.length()), null, cookie).contains("<TD CLASS=tabsel><A HREF=\"/cases/index.jsp\">"));
  }

  @Test
  public void redictateOpensTheTranscribedInterpretationInTheViewer() throws Exception {
    // The report must be TRANSCRIBED for the layout to offer the redictate form.
    sql("UPDATE Dcreport SET ISTATUS='TRANSCRIBED' WHERE STYIUID=?", S1);
    String cookie = session("pages1", "OR");
    for (String mode : new String[] { "viewonly", "editonly" }) {
      String p = page("/cases/layout.jsp?cLayout=report&cMode=" + mode + "&cStudy=" + S1, null, cookie);
      // The redictate form must stand outside saveForm, either before it starts or after its
      // closing </FORM>, since nested forms would not post on their own.
      int save = p.indexOf("<FORM NAME=\"saveForm\""), form = p.indexOf("<FORM action=\"/cases/redictate.jsp\"");
      assertTrue(mode, form >= 0 && (form < save || form > p.indexOf("</FORM>", save)));
      String post = "cOp=Redictate";
      // Every hidden name/value pair of the redictate form is replayed URL-encoded after
      // cOp=Redictate.
      for (Matcher m = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(p.substring(form, p.indexOf("</FORM>", form))); m.find();)
        post += "&" + m.group(1) + "=" + Helper.URLEncode(m.group(2));
      HttpURLConnection c = request("/cases/redictate.jsp", post, cookie);
      // redictate.jsp answers with a redirect to getpbs.jsp that carries the study's image UID, S1
      // followed by .9.1.
      assertEquals(302, c.getResponseCode());
      String getpbs = c.getHeaderField("Location");
      assertTrue(getpbs, getpbs.contains("cReDictate=true") && getpbs.contains("int0_sopiuid=" + S1 + ".9.1"));
      // The Location header is absolute, so BASE is cut off before the request.
      c = request(getpbs.substring(BASE.length()), null, cookie);
      String manifest = body(c);
      assertTrue(c.getContentType().startsWith("application/pb-study") && manifest.contains("# UserName: pages1"));
      assertTrue(manifest, manifest.contains("# StudyURL: " + BASE + "/cases/herpa.jsp?f=" + S1));
    }
  }

  @Test
  public void frameAnswersTheThumbnailsOfTheSplitPage() throws Exception {
    String cookie = login("admin", "admin");
    // The split page links a 64x64 JPEG thumbnail of the study's first image through frame.jsp.
    String frame = find("src=\"(frame.jsp\\?f=" + S1 + "/i.dcm_1.64x64w.jpg)\"", page("/cases/split.jsp?cStudy=" + S1, null, cookie));
    HttpURLConnection c = request("/cases/" + frame, null, cookie);
    assertEquals("image/jpeg", c.getContentType());
    byte[] jpg = c.getInputStream().readAllBytes();
    // A JPEG starts with the bytes FF D8; the length check rules out an empty or stub answer.
    assertTrue(jpg.length > 100 && (jpg[0] & 0xff) == 0xff && (jpg[1] & 0xff) == 0xd8);
    // An object the study does not have answers 404, not an empty image.
    assertEquals(404, request("/cases/frame.jsp?f=" + S1 + "/none.dcm_1.64x64w.jpg", null, cookie).getResponseCode());
  }

  @Test
  public void theTabsAnswerTheirPages() throws Exception {
    String cookie = login("admin", "admin");
    // Each row gives the tab's path, its label and a piece of text that only that page shows.
    String[][] tabs = { { "/archive/index.jsp", "Archive", "<A HREF=\"/archive/dicomdir.jsp\">" },
                        { "/info/contact_us.jsp", "Info", IMEnv.getEnv("COMP_NAME") + "<BR>" },
                        { "/billing/index.jsp", "Accounting", "<H2>Accounting</H2>" } };
    for (String[] t : tabs) {
      String p = page(t[0], null, cookie);
      assertTrue(t[0], p.contains("<TD CLASS=tabsel><A HREF=\"" + t[0] + "\">" + t[1] + "</A></TD>") && p.contains(t[2]));
    }
  }

  @Test
  public void theCheckedStudiesOfTheWorklistGoToTheActionsPage() throws Exception {
    String cookie = login("admin", "admin");
    String p = page("/cases/index.jsp?qf_PAID=P2.25.8812", null, cookie), query = "";
    // The worklist's Batch form names the actions page; the checked studies are sent to it as
    // repeated cGr parameters in a GET.
    String action = find("<form [^>]*name=Batch action=\"([^\"]*)\">", p);
    for (Matcher m = Pattern.compile("<INPUT type=checkbox name=cGr value=\"([^\"]*)\">").matcher(p); m.find();) query += "&cGr=" + m.group(1);
    assertTrue(p.contains("javascript: Select_(true)") && query.contains(S1) && query.contains(S2));
    // query starts with '&', which substring(1) drops before it follows the '?'.
    String studies = find("<TEXTAREA NAME=\"cGr\"[^>]*>([^<]*)<", page(action + "?" + query.substring(1), null, cookie));
    assertTrue(studies, studies.contains(S1) && studies.contains(S2));
  }

  @Test
  public void theUsersPageLinksTheAdministrationPages() throws Exception {
    String cookie = login("admin", "admin");
    List<String> links = new ArrayList<String>();
    for (Matcher m = Pattern.compile("HREF=\"(/imadmin/\\w+\\.jsp[^\"]*)\"").matcher(page("/imadmin/users.jsp", null, cookie)); m.find();) {
      // The query string is cut off so the link can be compared by its page path.
      links.add(m.group(1).replaceAll("\\?.*", ""));
      // Each linked admin page is fetched as well, so a page that fails to answer makes the
      // helper's request fail.
      page(m.group(1), null, cookie);
    }
    for (String a : new String[] { "chgroup", "messages", "dicom", "layouteditor" }) assertTrue(a, links.contains("/imadmin/" + a + ".jsp"));
  }

  @Test
  public void theVmdFileOfAnHl7DeviceIsDownloaded() throws Exception {
    Map<String, String> configs = keep(DevicesIT.CONFIGS);
    DevicesIT.cookie = login("admin", "admin");
    // The device must be of type H for its edit form to take a .vmd file.
    DevicesIT.dicom("p_op", "add", "p_id", "PGH", "p_host", "localhost", "p_port", "2578", "p_type", "H", "p_protocol", "T");
    try {
      // The edit posts the text VMD of PGH under the vmdPGH field, and the download link must
      // answer exactly that text.
      DevicesIT.call("/imadmin/dicom.jsp", true, "p_op", "edit", "p_id", "PGH", "p_host", "localhost", "p_port", "2578",
        "p_protocol", "T", "__AIDPGH", "APP", "__FIDPGH", "FAC", "vmdPGH:up.vmd", "VMD of PGH");
      String link = find("<A HREF='(downloadvmd.cgi[^']*)'>", DevicesIT.call("/imadmin/dicom.jsp?cDevice=PGH", false));
      assertEquals("VMD of PGH", DevicesIT.call("/imadmin/" + link, false));
    } finally {
      // The device is removed and the configs restored even when an assertion above fails.
      DevicesIT.dicom("p_op", "remove", "p_id", "PGH");
      restore(configs);
    }
  }
}
