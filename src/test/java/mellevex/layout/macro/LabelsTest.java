/*
 * Tests the label, button, URL, complex and misc macros. Each layout is either taken from
 * LayoutCache or parsed inline from XML, then rendered with getHtml over a ReportDataSource,
 * ContainerDataSource or DummyLayoutDataSource. Sessions are built in memory, each with a rights
 * string and a bApproveRight flag. Most assertions search the HTML for fixed fragments, or count
 * the doSubmit calls a right or state allows. records() runs once before all tests and writes the
 * studies, objects and reports with the 9.8.6. prefix that every report rendering reads.
 */
package mellevex.layout.macro;

import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.exception.IMException;
import mellevex.hl7.HL7DeviceStandIn;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.DummyLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.macro.label.DateTimeLabelMacro;
import mellevex.util.Helper;
import mellevex.util.IMKey;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The label, button, URL, complex and misc macros, through the layout parser and renderer, on the
 * sample layouts "labels" (report) and "labelsGeneric" and records made here (studies 9.8.6.n of
 * "Labels Test Hospital").
 */
public class LabelsTest {

  /**
   * Common prefix of all study, object and report UIDs made here. records() also deletes by LIKE
   * '9.8.6.%', so reruns start clean.
   */
  static final String S = "9.8.6.";

  /** Study 1: two images, a key object, a FINAL report and a TRANSCRIBED addendum; study 2: a DICTATED report. */
  @BeforeClass
  public static void records() throws Exception {
    // Old rows are deleted first so the inserts below never meet duplicates from an earlier run.
    for (String t : new String[] {"Dcstudy", "Dcobject", "Dcreport"}) sql("DELETE FROM " + t + " WHERE STYIUID LIKE '9.8.6.%'");
    sql("INSERT INTO Dcstudy (STYIUID, PID, PNAME, PBDATE, THEDATE, THETIME, INSTNAME, STYCOMMENTS) VALUES (?,'L1','Doe^Ann','19700102',"
        + "'20240105','103000','Labels Test Hospital',?)", S + "1", "Line one\nLine two");
    sql("INSERT INTO Dcstudy (STYIUID, PID, INSTNAME) VALUES (?,'L2','Labels Test Hospital')", S + "2");
    // Study 1 gets three objects: 1.1 is series 1 image 2, 1.2 is series 1 image 1, and 1.3 is
    // series 2 with 0 rows. The view test expects the images listed as Series 1, Image 1 then
    // Image 2.
    sql("INSERT INTO Dcobject (STYIUID, SOPIUID, SERNUMBER, IMNUMBER, IROWS) VALUES (?,?,1,2,512), (?,?,1,1,512), (?,?,2,1,0)",
        S + "1", S + "1.1", S + "1", S + "1.2", S + "1", S + "1.3");
    // Only 1.3 gets this SOP class, and the labels test expects Key images: 1.
    sql("UPDATE Dcobject SET SOPCLUID='1.2.840.10008.5.1.4.1.1.88.59' WHERE SOPIUID=?", S + "1.3");
    // The parameter order is SOPIUID, STYIUID, ITYPE, INTID, ISTATUS. Study 1 has a RESULTS row
    // with INTID 0 and an empty status, then report 1 (FINAL) and addendum 2 (TRANSCRIBED). Study
    // 2 has only a DICTATED report.
    String r = "INSERT INTO Dcreport (SOPIUID, STYIUID, ITYPE, INTID, ISTATUS) VALUES (?,?,?,?,?)";
    sql(r, S + "1.r", S + "1", "RESULTS", 0, "");
    sql(r, S + "1.r.1", S + "1", "REPORT", 1, "FINAL");
    sql(r, S + "1.r.2", S + "1", "ADDENDUM", 2, "TRANSCRIBED");
    sql(r, S + "2.r.1", S + "2", "REPORT", 1, "DICTATED");
  }

  /**
   * Builds a session without a servlet context: user admin with session ID sid1, which the URL
   * test needs for genStudyKey. The approve flag is stored as the text true or false in the
   * bApproveRight session variable.
   */
  static IMSession session(String rights, boolean approve) {
    IMSession is = new IMSession(null, null, null);
    is.imRequest = new IMRequest();
    is.regID = "admin";
    is._sid = "sid1";
    is.regRights = rights;
    is.sessionVariables.setProperty("bApproveRight", String.valueOf(approve));
    return is;
  }

  static LayoutRoot parse(String type, String... lines) throws Exception {
    // Wraps the lines in a layout element of the given type, one per line, and reads the result
    // like a layout file.
    String xml = "<layout type=\"" + type + "\">\n" + String.join("\n", lines) + "\n</layout>";
    return LayoutRoot.read(new BufferedReader(new StringReader(xml)));
  }

  /** An element holding the macros, in a group repeating over the interpretations in report layouts. */
  static LayoutRoot element(String type, String macros) throws Exception {
    // Only report layouts get parttype="addendum" on the group; other types get a plain group.
    boolean rep = "report".equals(type);
    return parse(type, "<areagroup id=\"g\"" + (rep ? " parttype=\"addendum\"" : "") + ">",
                 "<element id=\"e\">" + macros + "</element>", "</areagroup>");
  }

  static String report(LayoutRoot root, String mode, IMSession is, String study) {
    return root.getHtml("", mode, new ReportDataSource(is, S + study));
  }

  static int count(String html, String s) {
    // The limit -1 keeps trailing empty parts, so a match at the very end still counts. For
    // example, "x'Del'y'Del'" splits into 3 parts, which gives 2. Pattern.quote makes quotes and
    // regex characters in s literal.
    return html.split(Pattern.quote(s), -1).length - 1;
  }

  /** How often Approve, Unfinal, RemoveAddendum and Dictation are submitted. */
  static String ops(String html) {
    String r = "";
    // Gives the counts in this fixed order, separated by spaces. substring(1) drops the leading
    // space, giving for example "1 1 1 0".
    for (String op : new String[] {"Approve", "Unfinal", "RemoveAddendum", "Dictation"}) r += " " + count(html, "saveForm,'" + op + "'");
    return r.substring(1);
  }

  /** The cField of the first submit of op. */
  static FieldInstancePointer field(String html, String op) {
    // Captures the third argument of the first doSubmitWithFieldName call for op and decodes it
    // into a field pointer. Returns null when op is never submitted.
    Matcher m = Pattern.compile("doSubmitWithFieldName\\(self.document.saveForm,'" + op + "','([^']*)'\\)").matcher(html);
    return m.find() ? FieldInstancePointer.decomposeFormInputName(m.group(1)) : null;
  }

  @Test
  public void labelsShowTheirTextInViewAndPrintModes() throws Exception {
    LayoutRoot root = LayoutCache.getLayout("labels");
    try {
      root.checkErrorMessages();
    } catch (IMException e) {
      throw new AssertionError(e.getMessage());
    }
    IMSession is = session("R", true);
    is.imRequest.setProperty("cList_0", "other/mine");
    // Processing cList_0 through the list descriptor is what the List label and the List URL later
    // show as other/mine.
    is.imRequest.getListDescriptor().process("admin", is.imRequest);
    for (String mode : new String[] {"viewonly", "printfriendly"}) {
      String html = report(root, mode, is, "1");
      // The Shown label must carry today's date in yyyy-MM-dd. The study date is shown in two
      // formats, and multi-line comments and image lists are joined with <BR> and a newline.
      for (String s : new String[] {"src=\"/cases/art/logo.gif\"", ">Imaging report</span>", "Institution: Labels Test Hospital",
                                    "Shown " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "Patient Name: Doe^Ann",
                                    "Study date: 2024-01-05 10:30:00, born 02.01.1970", "Report status: TRANSCRIBED <b>Addendum</b>",
                                    "Key images: 1", "List: other/mine", "Comments: Line one<BR>\nLine two",
                                    "Series 1, Image 1<BR>\nSeries 1, Image 2"})
        assertTrue(mode + ": " + s, html.contains(s));
    }
  }

  @Test
  public void buttonsSubmitTheirOperations() throws Exception {
    String html = report(LayoutCache.getLayout("labels"), "editonly", session("RCpos", true), "1");
    for (String op : new String[] {"Save", "SaveAndCreateNew", "SaveAndCreateClone", "SaveAndNewPatient", "SaveAndCreateOrder",
                                   "SaveAndSchedule", "Upload", "Copy", "Skip", "Print", "Back", "Cancel"})
      assertTrue(op, html.contains("doSubmit(self.document.saveForm,'" + op + "');"));
    assertTrue(html.contains("javascript:if (confirm('Save the changes?')) doSubmit(self.document.saveForm,'Save');"));
    assertTrue(html.contains("jsPopup(&#39;/cases/layout.jsp?cLayout=report&amp;cMode=editonly&#39;"));
    // Approve targets the TRANSCRIBED addendum 1.r.2, while Unfinal targets the FINAL report
    // 1.r.1.
    assertEquals(S + "1.r.2", field(html, "Approve").m_sRowID);
    assertEquals(S + "1.r.1", field(html, "Unfinal").m_sRowID);
    // record operations on the rows of a data source nester: Add in the header, Del per row
    LayoutRoot gen = LayoutCache.getLayout("labelsGeneric");
    html = gen.getHtml("", "editonly", new ContainerDataSource(session("E", false), gen));
    FieldInstancePointer add = field(html, "Add"), del = field(html, "Del");
    // Add carries field SYUI with a null row, because it creates a Dcstudy record.
    assertEquals("Dcstudy SYUI null", add.m_source.m_stable + " " + add.m_sfieldID + " " + add.m_sRowID);
    assertEquals("Dcstudy " + S + "1", del.m_source.m_stable + " " + del.m_sRowID);
    // Rights E give exactly two Del submits, while rights R in the next line give none.
    assertEquals(2, count(html, "'Del'"));
    assertFalse(gen.getHtml("", "editonly", new ContainerDataSource(session("R", false), gen)).contains("'Del'"));
  }

  @Test
  public void urlsLinkToTheirPages() throws Exception {
    IMSession is = session("R", false);
    is.imRequest.setProperty("cList_0", "other/mine");
    is.imRequest.getListDescriptor().process("admin", is.imRequest);
    String html = report(LayoutCache.getLayout("labels"), "viewonly", is, "1");
    // The key is generated for session sid1, then URL-encoded and HTML-encoded as it must appear
    // inside the href.
    String key = Helper.htmlEncode(Helper.URLEncode(IMKey.genStudyKey(S + "1", "sid1")));
    assertTrue(html.contains("<A HREF=\"/cases/getpbs.jsp?cGr=" + S + "1&amp;cKey_" + S + "1=" + key + "\">Open</A>"));
    assertTrue(html.contains("<A HREF=\"/cases/layout.jsp?cLayout=report&amp;cStudy=" + S + "1\">Report</A>"));
    assertTrue(html.contains("<A HREF=\"javascript:jsPopup(&#39;/cases/layout.jsp?cLayout=report&amp;cStudy=" + S
                             + "1&amp;cMode=printfriendly&#39;,&#39;imw_quickview&#39;,true,true)\">Quick View</A>"));
    assertTrue(html.contains("<A HREF=\"/cases/index.jsp?cList_0=other%2Fmine\">List</A>"));
    // The Open link is left out in printfriendly mode.
    assertFalse(report(LayoutCache.getLayout("labels"), "printfriendly", is, "1").contains(">Open</A>"));
    LayoutRoot gen = LayoutCache.getLayout("labelsGeneric");
    html = gen.getHtml("", "viewonly", new ContainerDataSource(is, gen));
    assertTrue(html.contains("cLayout=report&amp;cStudy=" + S + "2\">Report</A>"));
  }

  @Test
  public void expressionOfAMissingDateIsUnset() throws Exception {
    // study 2 has no images, so it has no image date
    LayoutRoot gen = parse("generic", "<datasourcenester filters=\"INST=Labels Test Hospital\" id=\"St\" maintable=\"view:Dcstudy\" sorts=\"a_PAID\">",
                           "<areagroup id=\"r\" parttype=\"St:Dcstudy\">", "<element id=\"e\"><macro type=\"label\" subtype=\"expression\" "
                           + "expression=\"Dcobject_IMDA\"/></element>", "</areagroup>", "</datasourcenester>");
    String html = gen.getHtml("", "viewonly", new ContainerDataSource(session("R", false), gen));
    // With no Dcobject row for study 2, the expression renders this unset-variable text instead of
    // a value.
    assertTrue(html, html.contains("UnSet variable: Dcobject_IMDA"));
  }

  @Test
  public void reportButtonsRenderTogether() throws Exception {
    LayoutRoot root = parse("report", "<element id=\"e\"><macro type=\"complex\" subtype=\"reportbuttons\"/></element>");
    ReportDataSource lds = new ReportDataSource(session("R", true), S + "1");
    String html = root.getHtml("", "editonly", lds);
    assertTrue(html.contains("'Save'") && html.contains("'Unfinal'") && html.contains("'Print'") && html.contains("'Cancel'"));
    assertFalse(html.contains("'Approve'") || html.contains("Redictate") || html.contains("'RemoveAddendum'"));
    // Pointing the addendum repeat at index 1 switches the buttons to the addendum, which adds
    // Approve, Redictate and RemoveAddendum.
    lds.setRepeatPointer(new SourcePointer("addendum"), 1);
    html = root.getHtml("", "editonly", lds);
    assertTrue(html.contains("'Approve'") && html.contains("'Redictate'") && html.contains("'RemoveAddendum'"));
    html = root.getHtml("", "editonly", new ReportDataSource(session("E", false), S + "1"));
    // Without the approve right and with rights E, only two submits remain.
    assertEquals(2, count(html, "doSubmit"));
    // A notify layout is not a report layout, so the macro renders an inline red error instead of
    // buttons.
    assertTrue(element("notify", "<macro type=\"complex\" subtype=\"reportbuttons\"/>").getHtml("", "viewonly", lds)
               .contains("<font color=red>ReportButtonsMacro may be used only in report layouts."));
  }

  @Test
  public void hl7TestMessageReachesTheDevice() throws Exception {
    // Port 0 lets the system choose a free port, which is then written into the Target row for
    // device HL7UT.
    ServerSocket ss = HL7DeviceStandIn.listen(0);
    sql("DELETE FROM Target WHERE ID='HL7UT'");
    sql("INSERT INTO Target (ID, TYPE, HOST, PORT, APPLICID, FACILITYID) VALUES ('HL7UT','H','127.0.0.1',?,'RIS','RAD')",
        "" + ss.getLocalPort());
    Thread t = new Thread(() -> {
      try {
        HL7DeviceStandIn.serve(ss, 1);
      } catch (Exception e) {
        // the test fails on the missing acknowledgement
      }
    });
    t.start();
    String html = report(parse("report", "<element id=\"e\"><macro type=\"misc\" subtype=\"sendreporthl7\" device=\"HL7UT\"/></element>"),
                         "viewonly", session("R", false), "1");
    // The join waits at most 10 seconds, and the Target row is removed before the asserts so a
    // failure does not leave it behind.
    t.join(10000);
    sql("DELETE FROM Target WHERE ID='HL7UT'");
    assertTrue(html, html.contains("HL7 test message sent to HL7UT: AA"));
    String log = Helper.readTextFile(System.getProperty("user.home") + "/var/log/stubs.log");
    // Only the text after the last hl7device entry in the stub log is checked, so messages from
    // earlier runs do not match.
    log = log.substring(log.lastIndexOf(" hl7device "));
    // The expected fragments are the application and facility RIS and RAD from the Target row, an
    // ORU^R01 message, a PID for patient L1 Doe^Ann, and one OBX per interpretation. The FINAL
    // report is expected with F and the TRANSCRIBED addendum with P.
    for (String s : new String[] {"|RIS|RAD|", "|ORU^R01|", "|T|2.3 | PID|1||L1||Doe^Ann | ", "OBX|1|ST|REPORT^1||FINAL||||||F",
                                  "OBX|2|ST|ADDENDUM^2||TRANSCRIBED||||||P"})
      assertTrue(s, log.contains(s));
    html = report(parse("report", "<element id=\"e\"><macro type=\"misc\" subtype=\"sendreporthl7\"/></element>"), "viewonly",
                  session("R", false), "1");
    // Without a device attribute the macro reports the missing property instead of sending
    // anything.
    assertTrue(html.contains("<font color=red>Required property &quot;device&quot; missing in HL7TestMiscMacro!"));
  }

  @Test
  public void buttonsFollowRightsAndStates() throws Exception {
    LayoutRoot rows = element("report", "<macro type=\"button\" subtype=\"approve\"/><macro type=\"button\" subtype=\"unfinal\"/>"
                              + "<macro type=\"button\" subtype=\"deleteaddendum\"/><macro type=\"button\" subtype=\"dictation\"/>");
    // Study 1 with approve: Approve, Unfinal and RemoveAddendum once each and no Dictation. Study
    // 2, whose report is DICTATED, gives Approve and Dictation only. Without the approve right
    // only RemoveAddendum is left.
    assertEquals("1 1 1 0", ops(report(rows, "viewonly", session("R", true), "1")));
    assertEquals("1 0 0 1", ops(report(rows, "viewonly", session("R", true), "2")));
    assertEquals("0 0 1 0", ops(report(rows, "viewonly", session("R", false), "1")));
    // Rights T render no button on study 2, and printfriendly mode renders none at all.
    assertFalse(report(rows, "viewonly", session("T", true), "2").contains("doSubmit"));
    assertFalse(report(rows, "printfriendly", session("R", true), "1").contains("doSubmit"));
    // the save buttons: editonly mode only, by the edit right of the layout type
    String save = "<macro type=\"button\" subtype=\"save\"/><macro type=\"button\" subtype=\"saveandschedule\"/>";
    // Each case is layout type, rights and the expected doSubmit count in editonly mode for the
    // two save buttons. For example, schOrder with rights o gives 1, while os gives 2.
    String[][] cases = { {"report", "T", "1"}, {"report", "E", "0"}, {"schOrder", "o", "1"}, {"schOrder.CheckIn", "p", "0"},
                         {"schOrder", "os", "2"}, {"schPatient", "p", "1"}, {"notify", "E", "1"} };
    for (String[] c : cases) {
      LayoutDataSource lds = new DummyLayoutDataSource(session(c[1], false));
      assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), count(element(c[0], save).getHtml("", "editonly", lds), "doSubmit"));
      // In viewonly mode neither save button is rendered, whatever the rights.
      assertEquals(0, count(element(c[0], save).getHtml("", "viewonly", lds), "doSubmit"));
    }
  }

  @Test
  public void dateTimeFormatting() throws Exception {
    // format accepts yyyyMMdd, optionally followed by _ and HHmm or HHmmss, or a time with a
    // fraction. An impossible date such as month 13 and plain text are returned unchanged, and
    // null becomes an empty string.
    assertEquals("2024-01-05", DateTimeLabelMacro.format("20240105", null));
    assertEquals("2024-01-05", DateTimeLabelMacro.format("20240105_", null));
    assertEquals("2024-01-05 10:30", DateTimeLabelMacro.format("20240105_1030", null));
    assertEquals("10:30:45", DateTimeLabelMacro.format("103045.123", null));
    assertEquals("05.01.2024 10:30", DateTimeLabelMacro.format("20240105_103045", "dd.MM.yyyy HH:mm"));
    assertEquals("20241305", DateTimeLabelMacro.format("20241305", null));
    assertEquals("soon", DateTimeLabelMacro.format("soon", null));
    assertEquals("", DateTimeLabelMacro.format(null, null));
    // An unparseable pattern and a datetime label without content are both reported inline in the
    // page.
    String html = report(element("report", "<macro type=\"label\" subtype=\"currentdt\" format=\"yyyy qq\"/>"
                                 + "<macro type=\"label\" subtype=\"datetime\"/>"), "viewonly", session("R", false), "1");
    assertTrue(html.contains("Invalid date-time format: &quot;yyyy qq&quot;"));
    assertTrue(html.contains("Required property &quot;content&quot; missing in DateTimeLabelMacro!"));
  }
}
