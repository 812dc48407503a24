/*
 * Exercises the layout page, the worklist and the layout editor of the running web app over HTTP
 * as one logged-in user. post sends each request with every cookie collected so far and stores any
 * Set-Cookie replies in COOKIES. get also fails on a status of 400 or more and returns the body;
 * the other IT classes of the package reuse both. login must run first: it builds LayoutTest's
 * records, writes the itlayout user into Access and logs it in, which fills COOKIES. Tests that
 * write layout or list files delete them again.
 */
package mellevex.layout;

import static mellevex.imsession.SampleSite.BASE;
import static mellevex.imsession.SampleSite.body;
import static mellevex.imsession.SampleSite.request;
import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.lists.GenericUserList;
import mellevex.util.Helper;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The layout page and the layout editor of the running web app, as the user of login(), on the
 * records of LayoutTest.
 */
public class LayoutIT {

  /** the cookies of the login and of the servlet session */
  static final Map<String, String> COOKIES = new TreeMap<String, String>();

  static HttpURLConnection post(String path, String post) throws Exception {
    // COOKIES maps each cookie name to its "name=value" text, so joining the values with "; "
    // gives the Cookie header.
    HttpURLConnection c = request(path, post, String.join("; ", COOKIES.values()));
    // A reply cookie replaces any stored cookie of the same name, and everything after its first
    // ';' is dropped. With no Set-Cookie header, the empty default list leaves COOKIES unchanged.
    for (String sc : c.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<String>()))
      COOKIES.put(sc.substring(0, sc.indexOf('=')), sc.split(";")[0]);
    return c;
  }

  static String get(String path, String post) throws Exception {
    HttpURLConnection c = post(path, post);
    // Any status of 400 or more fails with the path as message; lower statuses, redirects
    // included, pass.
    assertTrue(path, c.getResponseCode() < 400);
    return body(c);
  }

  /** Logs in as the layout tests' own user: admin's rights and the licensed report and scheduler rights. */
  @BeforeClass
  public static void login() throws Exception {
    LayoutTest.records();
    // REPLACE keeps a single itlayout row across runs. The password goes in through
    // IMSession.hashPassword, and the rights string is stored as given.
    sql("REPLACE INTO Access (ID, USERNAME, PASSWD, AGROUP, RIGHTS) VALUES (?, ?, ?, 'Admin', ?)", "itlayout",
        "Layout IT", IMSession.hashPassword("it"), "ASBQDEFORGTPHWUCIopdsbcxlevri");
    get("/main/login.jsp", "reg_user=itlayout&reg_passwd=it&reg_dest=");
  }

  @Test
  public void reportLayoutInThreeModes() throws Exception {
    String view = get("/cases/layout.jsp?cLayout=report&cStudy=" + LayoutTest.S + "1", null);
    assertTrue(view.contains("hideCollapsable('collID_study')") && view.contains("Grey^Al"));
    // Splitting with limit -1 gives one more piece than there are matches, so 2 means the
    // redictate link appears exactly once.
    assertEquals(2, view.split("/cases/redictate.jsp", -1).length);
    assertTrue(view.contains("<INPUT type=\"hidden\" name=\"cStudy\" value=\"" + LayoutTest.S + "1\">"));
    assertFalse(view.contains("New description"));
    String edit = get("/cases/layout.jsp?cLayout=report&cMode=editonly&cStudy=" + LayoutTest.S + "1", null);
    // In edit mode the New description input must come after the start of saveForm, so that it is
    // posted with the form.
    assertTrue(edit.contains("New description") && edit.indexOf("<FORM NAME=\"saveForm\"") < edit.indexOf("New description"));
    String print = get("/cases/layout.jsp?cLayout=report&cMode=printfriendly&cStudy=" + LayoutTest.S + "1", null);
    assertTrue(print.contains("Printed report of study") && !print.contains("hideCollapsable"));
  }

  static String input(String uid) {
    return Helper.URLEncode(new FieldInstancePointer(new FieldPointer("Dcstudy", "DSCR"), uid).composeFormInputName());
  }

  @Test
  public void saveWritesChangedFieldsOnly() throws Exception {
    String save = "/cases/layout.jsp", form = "cLayout=report&cMode=editonly&cOp=Save&cStudy=";
    String uid = LayoutTest.S + "2";
    // Saving the same value a second time must answer "Nothing changed." instead of writing again.
    assertTrue(get(save, form + uid + "&" + input(uid) + "=MR+knee").contains("Saved."));
    assertEquals("MR knee", sql("SELECT STYDESCR FROM Dcstudy WHERE STYIUID=?", uid));
    assertTrue(get(save, form + uid + "&" + input(uid) + "=MR+knee").contains("Nothing changed."));
    String neu = LayoutTest.S + "9";
    assertTrue(get(save, form + neu + "&" + input(null) + "=new+study").contains("Saved."));
    assertEquals("new study", sql("SELECT STYDESCR FROM Dcstudy WHERE STYIUID=?", neu));
  }

  @Test
  public void genericLayoutSums() throws Exception {
    // study 3 (fewer images) is a duplicate of 2 (same PAID and THDA); newest first
    String html = get("/cases/layout.jsp?cLayout=studies", null);
    // Study 3 is left out as the duplicate of 2, so P2 appears once and, being newer, before P1.
    // Study 1 has 2 objects of 100+300=400 bytes, and study 2 has 1 of 50. Image counts 4 and 10
    // give sum 14, avg 7, min 4, max 10, and 14 in hundreds is 0.14.
    assertTrue(html, html.indexOf("Study P2") < html.indexOf("Study P1") && html.split("Study P2", -1).length == 2
               && html.contains("Objects: 1, bytes: 50") && html.contains("Objects: 2, bytes: 400")
               && html.contains("Images: sum 14, avg 7, min 4, max 10, count 2; in hundreds 0.14;"));
  }

  @Test
  public void badPartsShowTheirErrorAndSkipKeepsTheList() throws Exception {
    // an expression that does not check shows its error in place, and the rest is rendered
    File f = new File(IMEnv.getEnv("LAYOUT_DIR"), "badexpr.xml");
    // The copy of studies.xml differs only in the count call, which becomes an unknown function,
    // so the other figures still have to render.
    Files.writeString(f.toPath(), Files.readString(new File(IMEnv.getEnv("LAYOUT_DIR"), "studies.xml").toPath())
                      .replace("count[{images}]", "nosuch(1)"));
    String html = get("/cases/layout.jsp?cLayout=badexpr", null);
    // The layout file is removed before the assertion, so a failing check does not leave it in
    // LAYOUT_DIR.
    f.delete();
    assertTrue(html, html.contains("<font color=red>Unknown function nosuch") && html.contains("Images: sum 14, avg 7, min 4, max 10, count"));
    // an unknown part name in a group is reported, and the layout still opens
    String ed = "/imadmin/layouteditor.jsp", form = "cLayout=studies&cOp=";
    get(ed, form + "Open");
    // areagrup is no part name, so addChild reports it; opening studies afterwards must still show
    // its heading.
    assertTrue(get(ed, form + "addChild&cPart=summary&cChild=areagrup").contains("Unknown part: areagrup"));
    assertTrue(get(ed, "cLayout=studies").contains("<H2>Layout studies (generic)</H2>"));
    // Skip sends the worklist context on, and the next study shows the list
    get("/cases/index.jsp?qf_INST=Layout+Test+Hospital&cSorts=a_SYUI&cSaveList=layoutit", null);
    // Cuts the value of the page's pageContext variable out of the HTML; Skip must carry this
    // context on.
    String ctx = get("/cases/index.jsp?cList_0=itlayout%2Flayoutit", null).replaceAll("(?s).*var pageContext = \"([^\"]*)\".*", "$1");
    // post is used instead of get to read the Location header of the Skip reply.
    String next = post("/cases/layout.jsp", "cLayout=labels&cStudy=" + LayoutTest.S + "1&cOp=Skip&cContext=" + ctx).getHeaderField("Location");
    assertTrue(next, next.contains("&cStudy=" + LayoutTest.S + "2&cContext=" + ctx));
    // Location holds an absolute URL, so BASE is stripped to get the path that get expects.
    html = get(next.substring(BASE.length()), null);
    // The saved list file is removed before the assertion, so a failure does not leave it behind.
    new File(GenericUserList.getListFileName(0, "itlayout", "layoutit")).delete();
    assertTrue(html, html.contains("List: layoutit") && html.contains("<A HREF=\"/cases/index.jsp?cList_0=itlayout%2Flayoutit\">List</A>"));
  }

  @Test
  public void editorEditsAndSaves() throws Exception {
    File f = new File(IMEnv.getEnv("LAYOUT_DIR"), "edittest.xml");
    Files.writeString(f.toPath(), "<layout type=\"schOrder\">\n<areagroup id=\"g\">\n<element id=\"e\">x</element>\n</areagroup>\n</layout>\n");
    String ed = "/imadmin/layouteditor.jsp", form = "cLayout=edittest&cOp=";
    get(ed, form + "Open");
    get(ed, form + "addChild&cPart=g&cAfter=e&cChild=editCols_0ZAN");
    get(ed, form + "addChild&cPart=g&cChild=labelCols_0ZPI");
    get(ed, form + "addChild&cPart=g&cChild=reporttable_grid_2");
    get(ed, form + "addChild&cPart=reporttable1&cChild=button_save");
    get(ed, form + "clone&cPart=e");
    get(ed, form + "fwdChild&cPart=e");
    get(ed, form + "addChild&cPart=reporttable1&cChild=moveSelection&selected_ID=Accession+No.");
    get(ed, form + "removeChild&cPart=Patient+ID+label");
    assertTrue(get(ed, form + "props&cPart=g").contains("name=\"rty_title\""));
    get(ed, form + "setProps&cPart=g&rty_title=Edited&rty_collapsable=true");
    // The Save reply also carries the field picker of the layout type, checked below.
    String saved = get(ed, form + "Save");
    assertTrue(saved.contains("Saved.") && !saved.contains("First error"));
    // the field picker (DicomToolbox.getAvailableFieldsForLayout) offers the layout type's fields
    assertTrue(saved.contains("<SELECT name=tags0>") && saved.contains("<OPTION value=\"0ZAN\">"));
    String xml = Files.readString(f.toPath());
    // Attributes are written in alphabetical order, and the clone of e got the ID "e 2".
    assertTrue(xml, xml.contains("<areagroup collapsable=\"true\" id=\"g\" title=\"Edited\">")
               && xml.contains("<macro colid=\"0ZAN\" subtype=\"title\" type=\"label\"/>") && xml.contains("<element id=\"e 2\">x</element>"));
    get(ed, form + "Open");
    get(ed, form + "Save");
    // Opening and saving again must write identical text, so the editor's XML reads back
    // unchanged.
    assertEquals(xml, Files.readString(f.toPath()));
    f.delete();
  }
}
