package mellevex.layout;

import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.exception.IMException;
import mellevex.expression.IMExpressionContext;
import mellevex.expression.IMExpressionContextDBLDS;
import mellevex.expression.IMExpressionEvaluator;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.DummyLayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.macro.Macro;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The layout engine on layouts of the sample site and records made here (studies 9.8.7.n of
 * "Layout Test Hospital").
 */
public class LayoutTest {

  /**
   * Prefix of every study UID made here; the IT classes build their study IDs from it too.
   */
  static final String S = "9.8.7.";

  /** Studies 1-3 (2 and 3 of one patient and day, so one of them is a distinct duplicate) with objects. */
  @BeforeClass
  public static void records() throws Exception {
    // Deleting by the 9.8.7. prefix also clears rows from earlier runs, such as study 9 that
    // LayoutIT saves.
    for (String t : new String[] {"Dcstudy", "Dcobject", "Dcreport"}) sql("DELETE FROM " + t + " WHERE STYIUID LIKE '9.8.7.%'");
    // Each row is study number, patient ID, date and image count; studies 2 and 3 share patient P2
    // and date.
    Object[][] st = { {1, "P1", "20240105", 4}, {2, "P2", "20240110", 10}, {3, "P2", "20240110", 7} };
    for (Object[] s : st)
      sql("INSERT INTO Dcstudy (STYIUID, PID, PNAME, THEDATE, NUMOFIMG, INSTNAME, STYDESCR) VALUES (?,?,?,?,?,'Layout Test Hospital','CT head')",
          S + s[0], s[1], "Doe^" + s[1], s[2], s[3]);
    // Each row is study number, object number and size: study 1 gets objects of 100 and 300 bytes,
    // study 2 one of 50, and study 3 none.
    int[][] obj = { {1, 1, 100}, {1, 2, 300}, {2, 1, 50} };
    for (int[] o : obj) sql("INSERT INTO Dcobject (STYIUID, SOPIUID, IMNUMBER, SIZE) VALUES (?,?,?,?)", S + o[0], S + o[0] + "." + o[1], o[1], o[2]);
    sql("INSERT INTO Dcreport (SOPIUID, STYIUID, ITYPE, INTID, IAUTHOR, ISTATUS) VALUES (?,?,'RESULTS',0,'','')", S + "1.r", S + "1");
    // Besides the RESULTS row, study 1 gets a FINAL report and a TRANSCRIBED addendum, the one
    // that can be redictated.
    sql("INSERT INTO Dcreport (SOPIUID, STYIUID, ITYPE, INTID, IAUTHOR, ISTATUS) VALUES (?,?,'REPORT',1,'Brown^Bob','FINAL')", S + "1.r.1", S + "1");
    sql("INSERT INTO Dcreport (SOPIUID, STYIUID, ITYPE, INTID, IAUTHOR, ISTATUS) VALUES (?,?,'ADDENDUM',2,'Grey^Al','TRANSCRIBED')", S + "1.r.2", S + "1");
  }

  static LayoutRoot parse(String xml) throws Exception {
    return LayoutRoot.read(new BufferedReader(new StringReader(xml)));
  }

  @Test
  public void attributesRoundTrip() throws Exception {
    LayoutRoot root = new LayoutRoot();
    Properties p = new Properties();
    p.setProperty("addRecordMacro", "<macro type=button oper=Add/>");
    p.setProperty("filters", "ABCD=x&amp;y&EFGH=\"q\"");
    Properties back = new Properties();
    // props2attribs writes the properties as attributes, and a bare attribute and "/>" are
    // appended. Each parseAttribute call stores one attribute and returns the rest, so the loop
    // stops at "/>".
    String rest = LayoutPart.props2attribs(p) + " bare=v/>";
    while (!rest.startsWith("/>")) rest = root.parseAttribute(rest, back, null);
    // Values containing markup, an ampersand and quotes must come back unchanged.
    assertEquals(p.getProperty("addRecordMacro"), back.getProperty("addRecordMacro"));
    assertEquals(p.getProperty("filters"), back.getProperty("filters"));
    assertEquals("v", back.getProperty("bare"));
    try {
      // An opening quote with no closing one must throw IMException.
      root.parseAttribute("a=\"open", back, null);
      fail();
    } catch (IMException e) {
      assertTrue(e.getMessage().contains("Unterminated"));
    }
  }

  @Test
  public void getPartMakesParts() throws Exception {
    LayoutRoot root = parse("<layout type=\"report\">\n</layout>");
    // getPart takes a full start tag or a bare name. An element without an id becomes element1,
    // and text that is no part tag gives null.
    assertTrue(LayoutPart.getPart("<areagroup id=\"a\">", root) instanceof AreaGroup);
    assertTrue(LayoutPart.getPart("reporttable", root) instanceof LayoutTable);
    assertEquals("element1", LayoutPart.getPart("element", root).getID());
    assertNull(LayoutPart.getPart("<p>text</p>", root));
    // checkErrors gives null when checkErrorMessages finds nothing, so the cached schOrder layout
    // has no errors.
    assertNull(checkErrors(LayoutCache.getLayout("schOrder")));
  }

  @Test
  public void reportLayoutRepeatsTheAddenda() throws Exception {
    LayoutRoot root = LayoutCache.getLayout("report");
    assertEquals(null, checkErrors(root));
    IMSession is = new IMSession(null, null, null);
    is.imRequest = new IMRequest();
    // With rights R and bApproveRight the transcribed addendum gets a redictate form; with rights
    // E below, it gets none.
    is.regRights = "R";
    is.sessionVariables.setProperty("bApproveRight", "true");
    ReportDataSource lds = new ReportDataSource(is, S + "1");
    SourcePointer add = new SourcePointer("addendum");
    // The addendum repeat counts two rows of study 1, and they render FINAL first, then
    // TRANSCRIBED.
    assertEquals(2, lds.getRepeatCount(add));
    lds.setRepeatPointer(add, 1);
    String html = root.getHtml("", "printfriendly", lds);
    // The pointer set before rendering, 1, is the same afterwards.
    assertEquals(1, lds.getRepeatPointer(add));
    assertTrue(html.indexOf("FINAL") > 0 && html.indexOf("TRANSCRIBED") > html.indexOf("FINAL"));
    assertTrue(html.contains("Printed report of study " + S + "1"));
    assertFalse(html.contains("hideCollapsable"));
    // Redictate: only the transcribed addendum, for a user with the approve right
    assertEquals(2, html.split("action=\"/cases/redictate.jsp\"", -1).length);
    assertTrue(html.contains("name=\"int0_sopiuid\" value=\"" + S + "1.r.2\""));
    is.regRights = "E";
    assertFalse(root.getHtml("", "viewonly", lds).contains("redictate"));
    // The notify data source gets studies 2 then 1, and the page lists Doe^P2 before Doe^P1 in
    // that order.
    html = LayoutCache.getSystemLayout(is, "notify").getHtml("", "viewonly", new NotifyDataSource(is, "admin/new", "admin's new",
                                                                  Arrays.asList(S + "2", S + "1"), "R"));
    assertTrue(html.indexOf("Doe^P2") < html.indexOf("Doe^P1"));
  }

  /**
   * Turns the IMException of checkErrorMessages into its message, or null when nothing is
   * reported.
   */
  static String checkErrors(LayoutRoot root) {
    try {
      root.checkErrorMessages();
      return null;
    } catch (IMException e) {
      return e.getMessage();
    }
  }

  @Test
  public void joinTreeAndFormNames() throws Exception {
    // The report type's default data source joins Dcreport and Dcobject under Dcstudy.
    DBLayoutDataSource lds = DBLayoutFactory.getDefaultDBLDS(null, "report");
    assertEquals(new HashSet<String>(Arrays.asList("Dcstudy", "Dcreport", "Dcobject")), lds.getAllTables());
    assertEquals("Dcstudy", lds.getParentOf("Dcobject"));
    assertTrue(lds.isAncestor("Dcstudy", "Dcreport"));
    lds.setRowID(S + "1");
    // Repeat pointer 1 of Dcobject selects study 1's second object, size 300.
    lds.setRepeatPointer("Dcobject", 1);
    assertEquals("300", lds.getValue(new FieldPointer("Dcobject", "FSIZ")));
    FieldInstancePointer fi = FieldInstancePointer.decomposeFormInputName(lds.getFormInputName(new FieldPointer("Dcobject", "FSIZ")));
    // The composed input name decodes back to table, column and the object's row UID 9.8.7.1.2.
    assertEquals("Dcobject FSIZ " + S + "1.2", fi.m_source.m_stable + " " + fi.m_sfieldID + " " + fi.m_sRowID);
    IMExpressionContextDBLDS ctx = new IMExpressionContextDBLDS(lds);
    // NIMG is 4 and THDA is 20240105, so 4*2 gives 8 and adding 1 day gives 20240106_000000.
    assertEquals("8 20240106_000000", new IMExpressionEvaluator().getValue("NIMG * 2 + ' ' + (THDA + 1)", ctx));
  }

  /**
   * Test context that types a name the base context doesn't know by its first letter: d is a
   * date-time of 20240301_120000, s the string ab, and n the number 7. Other unknown names get no
   * type, so x1 fails below. getSQL returns each name as is.
   */
  static class Names extends IMExpressionContext {
    public String getType(String n) throws IMException {
      String t = super.getType(n);
      return t != null ? t : n.startsWith("d") ? DATETIME : n.startsWith("s") ? STRING : n.startsWith("n") ? NUMBER : null;
    }

    public String getValue(String n) throws IMException {
      String v = super.getValue(n);
      return v != null ? v : n.startsWith("d") ? "20240301_120000" : n.startsWith("s") ? "ab" : "7";
    }

    public String getSQL(String n) {
      return n;
    }
  }

  static String eval(String e) throws IMException {
    return new IMExpressionEvaluator().getValue(e, new Names());
  }

  @Test
  public void evaluatorOperatorsAndErrors() throws Exception {
    // n1 is 7: 7*2+3 gives 17, and 7/2 gives 3.5.
    assertEquals("17", eval("n1 * 2 + 3"));
    assertEquals("3.5", eval("n1 / 2"));
    // 7%2 is 1 and 7 is not negative, so the left side is true and 1/0, which fails alone below,
    // is never evaluated.
    assertEquals("1", eval("n1 % 2 = 1 && !(n1 < 0) || 1/0"));
    assertEquals("ab7", eval("s1 + n1"));
    // Noon of 2024-03-01 plus half a day is midnight of the next day, and noon minus midnight of
    // 2024-02-29 is 1.5 days.
    assertEquals("20240302_000000", eval("d1 + 0.5"));
    assertEquals("1.5", eval("d1 - date('2024-02-29')"));
    assertEquals("2024 3 1", eval("year(d1) + ' ' + month(d1) + ' ' + day(d1)"));
    assertEquals("yes", eval("if(len(s1) > 1, 'yes', upper(s1))"));
    // max picks 3.14159, and rounding to 2 places gives 3.14.
    assertEquals("3.14", eval("round(max(1, 3.14159, -2), 2)"));
    // Each bad expression must throw an IMException whose message quotes the whole expression
    // after "expression: ".
    String[] bad = {"1 +", "(1", "s1 * 2", "n1 / 0", "x1", "foo(1)", "num('a')", "d1 < 1", "'open"};
    for (String b : bad) {
      try {
        eval(b);
        fail(b);
      } catch (IMException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("expression: " + b));
      }
    }
  }

  @Test
  public void invalidMacroIsShown() throws Exception {
    // The first macro has an unknown type and the second has none; the third holds an expression
    // that ends early.
    LayoutRoot root = parse("<layout type=\"report\">\n<areagroup id=\"g\">\n"
      + "<element id=\"e\">a<macro type=\"nosuch\" subtype=\"x\"/>b<macro subtype=\"text\"/>c</element>\n"
      + "<element id=\"f\"><macro type=\"label\" subtype=\"expression\" expression=\"1 +\"/></element>\n</areagroup>\n</layout>");
    String html = root.getHtml("", "viewonly", new ReportDataSource(null, S + "1"));
    // Each bad macro renders as its red error, and the text around it stays in place.
    assertTrue(html.contains("a<font color=red>Invalid macro type: nosuch</font>b<font color=red>Type or SubType"));
    assertTrue(html.contains("<font color=red>Unexpected end at position 4 of expression: 1 +</font>"));
    // generateXML writes the invalid macros back as they were read. A macro made alone writes its
    // attributes in alphabetical order.
    assertTrue(root.generateXML("").contains("<element id=\"e\">a<macro type=\"nosuch\" subtype=\"x\"/>b<macro subtype=\"text\"/>c</element>"));
    List<Macro> macros = new ArrayList<Macro>();
    Macro.getMacro("<macro type=\"nosuch\" subtype=\"x\"/>", macros, root);
    assertEquals("<macro subtype=\"x\" type=\"nosuch\"/>", macros.get(0).generateXML(""));
  }

  @Test
  public void viewonlyGroupShowsInBatchApproving() throws Exception {
    LayoutRoot root = parse("<layout type=\"report\">\n<areagroup id=\"g\">\n<areagroup id=\"v\" parttype=\"viewonly\">\n"
      + "<element id=\"e\">shown</element>\n</areagroup>\n</areagroup>\n</layout>");
    // A viewonly group inside another group still renders in batch approving mode.
    assertTrue(root.getHtml("", "batch approving", new ReportDataSource(null, S + "1")).contains("shown"));
  }

  @Test
  public void editorOperations() throws Exception {
    LayoutRoot root = parse("<layout type=\"report\">\n<areagroup id=\"g\">\n<element id=\"e\">x</element>\n</areagroup>\n</layout>");
    AreaGroup g = (AreaGroup) root.getDescendant("g");
    IMRequest rq = new IMRequest();
    // An after-ID inserts the new parts right behind that child, so the later reporttable1 lands
    // between e and the Patient Name pair. A null ID puts parts first, so the save button ends up
    // ahead of Study Description.
    g.addChild("editCols_PANM", "e", rq);
    g.addChild("labelCols_DSCR", null, rq);
    g.addChild("reporttable_grid_3", "e", rq);
    g.addChild("button_save", null, rq);
    assertEquals("[save button, Study Description, Study Description label, e, reporttable1, Patient Name, Patient Name form]",
                 ids(g));
    // fwdChild swaps e with the next child, reporttable1; bckChild on the first child leaves it
    // first.
    g.fwdChild("e");
    g.bckChild("save button");
    rq.setProperty("selected_ID", "e");
    // copySelection puts a copy of e after Patient Name form, under the ID "e 2".
    g.addChild("copySelection", "Patient Name form", rq);
    rq.setProperty("selected_ID", "Patient Name");
    ((AreaGroup) root.getDescendant("reporttable1")).addChild("moveSelection", null, rq);
    g.removeChild("Study Description label");
    g.setProperty("title", "T");
    assertEquals("[save button, Study Description, reporttable1, e, Patient Name form, e 2]", ids(g));
    String xml = root.generateXML("");
    assertTrue(xml, xml.contains("<macro colid=\"PANM\" subtype=\"title\" type=\"label\"/>"));
    assertEquals(xml, parse(xml).generateXML(""));
    // In xml editing mode each part prints its ID through the given pattern, URL-encoded, so the
    // space becomes '+'.
    assertTrue(root.getHtml("", "xml editing", new DummyLayoutDataSource(null), "[#ID#]").contains("[Patient+Name+form]"));
    // a part inside two selected groups moves along with the outer one only
    root = parse("<layout type=\"report\">\n<areagroup id=\"a\">\n</areagroup>\n<areagroup id=\"g1\">\n<areagroup id=\"g2\">\n"
      + "<element id=\"x\">x</element>\n</areagroup>\n</areagroup>\n</layout>");
    // selected_ID holds x, its group g2 and g2's group g1. Only g1 moves, carrying g2 and x inside
    // it.
    rq.setProperty("selected_ID", new String[] {"x", "g2", "g1"});
    ((AreaGroup) root.getDescendant("a")).addChild("moveSelection", null, rq);
    // The root now holds only a, and a holds g1.
    assertEquals("[a] [g1]", ids(root) + " " + ids(root.getDescendant("a")));
  }

  static String ids(LayoutPart p) {
    StringBuffer sb = new StringBuffer();
    // Direct children's IDs in order, separated by ", " and wrapped in brackets.
    for (LayoutPart c : p.getChildren()) sb.append(sb.length() == 0 ? "" : ", ").append(c.getID());
    return "[" + sb + "]";
  }
}
