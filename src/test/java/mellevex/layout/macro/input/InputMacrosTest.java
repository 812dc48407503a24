/*
 * Tests the input and counter macros by rendering the cached inputs-sample layout over a schOrder
 * DBLayoutDataSource for orders TORD1 to TORD3. Rendering is done in viewonly, printfriendly and
 * editonly modes under different rights strings. Expected fragments embed the form input names the
 * data source produces, so the assertions follow its naming. records() rebuilds the orders and
 * TORD3's insurer row before the tests. Some tests also change SZLA, SZE2 or the Access table on
 * the way. The last test skips rendering and lets checkMandatory fill a Validator's error and
 * warning lists.
 */
package mellevex.layout.macro.input;

import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The input and counter macros on the sample layout inputs-sample and on orders made here
 * (TORD1-3; the patients, referrers and device procedures are those of the sample site).
 */
public class InputMacrosTest {

  /** TORD1 and TORD2 of patient PAT1 (TORD1 on device CT1), TORD3 of PAT2 without accession No. */
  @BeforeClass
  public static void records() throws Exception {
    // TORD1 holds full values, including status -50, priority 1 and a start of 20240301_093000.
    // TORD3 leaves the accession number empty and status and priority NULL.
    sql("DELETE FROM SchedulerOrder WHERE SZID LIKE 'TORD%'");
    sql("INSERT INTO SchedulerOrder (SZID, SZPI, SZRI, SZAN, SZST, SZPY, SZSS, SZBL, SZPR, SZDV, SZEI, SZCM) VALUES "
        + "('TORD1','PAT1','REF2','5001',-50,1,'20240301_093000','yes','yes','CT1','DP2','Head ache  since May'),"
        + "('TORD2','PAT1','REF1','5002',-80,0,'','no','','MR1','',''),('TORD3','PAT2','','',NULL,NULL,'','','','','','')");
    // the order validator (Community_schOrderValidator) saves no order without an insurer
    sql("DELETE FROM SchedulerOrderInsurer WHERE SZID LIKE 'TORD%'");
    sql("INSERT INTO SchedulerOrderInsurer (SQID, SZID, SQPI) VALUES ('TOI3', 'TORD3', 'INS1')");
  }

  /**
   * A minimal session with only rights and user admin, with no session ID and no approve flag.
   */
  public static IMSession session(String rights) {
    IMSession is = new IMSession(null, null, null);
    is.imRequest = new IMRequest();
    is.regRights = rights;
    is.regID = "admin";
    return is;
  }

  static DBLayoutDataSource order(IMSession is, String id) {
    // Takes the default schOrder data source and points it at order id.
    DBLayoutDataSource lds = DBLayoutFactory.getDefaultDBLDS(is, "schOrder");
    lds.setRowID(id);
    return lds;
  }

  static String name(DBLayoutDataSource lds, String colid) {
    // Used on sources built with a null session, only to derive the input name for a
    // SchedulerOrder column.
    return lds.getFormInputName(new FieldPointer("SchedulerOrder", colid));
  }

  static String render(String mode, String id, String rights) throws Exception {
    LayoutRoot root = LayoutCache.getLayout("inputs-sample");
    // Any layout error thrown here fails the test before rendering.
    root.checkErrorMessages();
    return root.getHtml("", mode, order(session(rights), id));
  }

  @Test
  public void plainInputsShowAndEdit() throws Exception {
    // the radiologist input offers the users with the report right, such as the test's own
    sql("REPLACE INTO Access (ID, USERNAME, RIGHTS) VALUES (?, ?, ?)", "macrorad", "Macro Radiologist", "R");
    // Every label must read the same in viewonly and printfriendly modes.
    String view = render("viewonly", "TORD1", "AB"), print = render("printfriendly", "TORD1", "AB");
    for (String s : new String[] {"Accession No.: 5001", "Start: 2024-03-01 09:30:00", "Status: Scheduled",
                                  "Priority: Urgent", "Block: yes", "Pregnant: <font color=red>0ZPR</font>",
                                  "Comments: Head ache  since May"})
      assertTrue(s, view.contains(s) && print.contains(s));
    DBLayoutDataSource lds = order(null, "TORD1");
    String edit = render("editonly", "TORD1", "AB");
    // The datetime input keeps the stored 20240301_093000 in a hidden field and splits it into a
    // date input with 2024-03-01 and a time input with 09:30:00; step=1 allows seconds.
    assertTrue(edit.contains("<INPUT type=hidden name=\"" + name(lds, "0ZSS") + "\" value=\"20240301_093000\">"
      + "<INPUT type=date id=\"" + name(lds, "0ZSS") + "_d\" value=\"2024-03-01\""));
    assertTrue(edit.contains("type=time step=1 id=\"" + name(lds, "0ZSS") + "_t\" value=\"09:30:00\""));
    // The stored -50 and 1 mark their options SELECTED, which the view test shows as Scheduled and
    // Urgent.
    assertTrue(edit.contains("<OPTION value='-50' SELECTED>Scheduled") && edit.contains("<OPTION value='1' SELECTED>Urgent"));
    // The checkbox pairs a hidden field holding yes with a CHECKED box.
    assertTrue(edit.contains("<INPUT type=hidden name=\"" + name(lds, "0ZBL") + "\" value=\"yes\"><INPUT type=checkbox id=\""
      + name(lds, "0ZBL") + "\" CHECKED"));
    assertTrue(edit.contains("<OPTION value='Macro Radiologist'>Macro Radiologist"));
    assertTrue(edit.contains("rows=3 cols=50>Head ache  since May</TEXTAREA>"));
    // The note input carries a stamp ending in the user admin and appends notes to 0ZNT through
    // addNote.
    assertTrue(edit.contains("data-stamp=\"[") && edit.contains(" admin] \" onInput=\"addNote(this, '" + name(lds, "0ZNT") + "')\""));
    // restricted to the billing right
    assertTrue(edit.contains("name='" + name(lds, "0ZBA") + "'"));
    // Rights A without B hide the billing input 0ZBA.
    assertFalse(render("editonly", "TORD1", "A").contains("name='" + name(lds, "0ZBA") + "'"));
    // the laterality suggests the values the orders have
    sql("UPDATE SchedulerOrder SET SZLA='Left' WHERE SZID='TORD2'");
    // After TORD2 got SZLA Left, the laterality datalist offers Left. The update is not undone, so
    // later renders still see it.
    assertTrue(render("editonly", "TORD1", "AB").contains("<OPTION value=\"Left\"></DATALIST>"));
    // a generated accession No. for the order without one
    String next = sql("SELECT MAX(CAST(SZAN AS UNSIGNED)) + 1 FROM SchedulerOrder");
    DBLayoutDataSource l3 = order(null, "TORD3");
    assertTrue(render("editonly", "TORD3", "AB").contains("Accession No.: " + next
      + "<INPUT type=hidden name=\"" + name(l3, "0ZAN") + "\" value=\"" + next + "\">"));
    // TORD1 already has 5001, so no 0ZAN input is rendered for it.
    assertFalse(edit.contains("name=\"" + name(lds, "0ZAN") + "\""));
  }

  @Test
  public void foreignIDsListAndShow() throws Exception {
    String view = render("viewonly", "TORD1", "AB");
    // A foreign ID is shown by its display columns joined with a slash, such as name and birth
    // date for the patient.
    assertTrue(view.contains("Patient: Doe^Jane/1970-01-02") && view.contains("Referrer: Quinn^Michaela")
               && view.contains("Procedure: CT chest/CT1"));
    // TORD3's empty procedure renders as &nbsp;.
    assertTrue(render("viewonly", "TORD3", "AB").contains("Procedure: &nbsp;"));
    DBLayoutDataSource lds = order(null, "TORD1");
    String edit = render("editonly", "TORD1", "AB");
    assertTrue(edit.contains("<OPTION value='PAT1' SELECTED>Doe^Jane/1970-01-02\n <OPTION value='PAT2'>Roe^Richard/1955-12-30"));
    assertTrue(edit.contains("query= \"cTable=SchedulerPatient&cFilterField=0PID&cQField=0PKP_"));
    assertTrue(edit.contains("doSubmitWithFieldName(self.document.saveForm,'NewPatient'"));
    // the popup list
    String n = name(lds, "0ZRI");
    // The popup ID input is a hidden field with REF2, a hidden select of all referrers, and a span
    // showing the current name.
    assertTrue(edit.contains("<INPUT type=hidden name=\"" + n + "\" value=\"REF2\"><SELECT id=\"" + n
      + "_list\" style=\"display:none\"><OPTION value=\"REF1\">House^Greg<OPTION value=\"REF2\">Quinn^Michaela</SELECT><SPAN id=\""
      + n + "_text\">Quinn^Michaela</SPAN>"));
    // the procedure refreshes the form
    assertTrue(edit.contains("<SELECT name='" + name(lds, "0ZEI") + "' onChange=\"refresh(self.document.saveForm,this,"));
  }

  @Test
  public void filteredIDsNarrowTheList() throws Exception {
    DBLayoutDataSource lds = order(null, "TORD1");
    String edit = render("editonly", "TORD1", "AB");
    // The substring from the 0ZE2 input name to the next </SELECT> isolates that one list. Its
    // filter keeps DP1 and DP2 and leaves out DP3.
    String followUp = edit.substring(edit.indexOf(name(lds, "0ZE2")), edit.indexOf("</SELECT>", edit.indexOf(name(lds, "0ZE2"))));
    assertTrue(followUp.contains("'DP1'") && followUp.contains("'DP2'") && !followUp.contains("'DP3'"));
    String related = edit.substring(edit.indexOf(name(lds, "0ZRO")), edit.indexOf("</SELECT>", edit.indexOf(name(lds, "0ZRO"))));
    // The related-order list offers TORD2 by its accession 5002 but neither TORD1 itself nor
    // TORD3.
    assertTrue(related, related.contains("'TORD2'>5002") && !related.contains("TORD1") && !related.contains("TORD3"));
    // a stored value outside the filter is still shown and offered
    sql("UPDATE SchedulerOrder SET SZE2='DP3' WHERE SZID='TORD1'");
    assertTrue(render("viewonly", "TORD1", "AB").contains("device: MR knee"));
    assertTrue(render("editonly", "TORD1", "AB").contains("<OPTION value='DP3' SELECTED>MR knee"));
    // SZE2 is reset so the filtered list is unchanged for other tests.
    sql("UPDATE SchedulerOrder SET SZE2='' WHERE SZID='TORD1'");
  }

  @Test
  public void countersCountTheField() throws Exception {
    // "Head ache  since May" has 20 characters including the double space, and 4 words, because
    // the double space adds no word.
    assertTrue(render("viewonly", "TORD1", "AB").contains("May <SPAN class=counter>20</SPAN> characters, <SPAN class=counter>4</SPAN> words"));
    DBLayoutDataSource lds = order(null, "TORD1");
    String edit = render("editonly", "TORD1", "AB");
    // In edit mode countText is called with false for the character counter and true for the word
    // counter.
    assertTrue(edit.contains("<SPAN class=counter>20</SPAN><SCRIPT language=\"JavaScript\">countText('" + name(lds, "0ZCM") + "', false);</SCRIPT>"));
    assertTrue(edit.contains("<SPAN class=counter>4</SPAN><SCRIPT language=\"JavaScript\">countText('" + name(lds, "0ZCM") + "', true);</SCRIPT>"));
  }

  @Test
  public void badPropertiesAreShownInTheForm() throws Exception {
    // Each pair is the attributes of a broken input macro and a fragment of the error it must
    // render.
    String[][] bad = {
      {"subtype=\"generic\"", "Required property &quot;content&quot; missing"},
      {"subtype=\"select\" content=\"0ZPY\" values=\"0;1\" labels=\"x\"", "values and labels differ"},
      {"subtype=\"datetime\" content=\"0ZAN\"", "The field 0ZAN holds no date or time"},
      {"subtype=\"restrictable\" content=\"0ZBA\"", "Required property &quot;right&quot; missing"},
      {"subtype=\"textarea\" content=\"0ZCM\" rows=\"x\"", "rows and cols must be numbers"},
      {"subtype=\"typeahead\" content=\"0ZXX\"", "Unknown COLID: 0ZXX"},
      {"subtype=\"filteredid\" content=\"0ZE2\" display=\"SchedulerDeviceProcedure_0EID_0ENM\"", "&quot;filter&quot; and &quot;filterby&quot; missing"},
      {"subtype=\"filteredexceptid\" content=\"0ZE2\" display=\"SchedulerDeviceProcedure_0EID_0ENM\" filter=\"0PNM\" filterby=\"0ZDV\"",
       "The filter colid &quot;0PNM&quot; is no column of the display tables"},
      {"subtype=\"orderprocedure\" content=\"0ZEI\" display=\"SchedulerPatient_0PID_0PNM\"", "must be SchedulerDeviceProcedure"},
      {"subtype=\"popupid\" content=\"0ZRI\"", "Required property &quot;display&quot; missing"}};
    StringBuffer xml = new StringBuffer("<layout type=\"schOrder\">\n<areagroup id=\"g\">\n");
    // Each element starts with [i], so the check that [i] is followed by a red error ties the
    // message to its own element.
    for (int i = 0; i < bad.length; i++) xml.append("<element id=\"e" + i + "\">[" + i + "]<macro type=\"input\" " + bad[i][0] + "/></element>\n");
    xml.append("<element id=\"c\">[c]<macro type=\"counter\" subtype=\"word\"/></element>\n</areagroup>\n</layout>");
    LayoutRoot root = LayoutRoot.read(new BufferedReader(new StringReader(xml.toString())));
    String html = root.getHtml("", "editonly", order(session("AB"), "TORD1"));
    for (int i = 0; i < bad.length; i++) assertTrue(bad[i][1], html.contains("[" + i + "]<font color=red>") && html.contains(bad[i][1]));
    assertTrue(html.contains("[c]<font color=red>Required property &quot;content&quot; missing"));
  }

  @Test
  public void emptyMandatoryFieldsAreReported() throws Exception {
    LayoutRoot root = LayoutCache.getLayout("inputs-sample");
    // TORD1 is the data source for three mandatory fields: two at ERROR level and 0ZE2 at WARNING
    // level.
    Validator v = new Validator();
    v.setDataSource(order(null, "TORD1"));
    v.setMandStatus(new FieldPointer("SchedulerOrder", "0ZRD"), Validator.ERROR);
    v.setMandStatus(new FieldPointer("SchedulerOrder", "0ZPI"), Validator.ERROR);
    v.setMandStatus(new FieldPointer("SchedulerOrder", "0ZE2"), Validator.WARNING);
    // checkMandatory fills the lists. Only 0ZRD becomes an error, while 0ZPI adds nothing, and the
    // empty 0ZE2 becomes the one warning.
    root.checkMandatory(v);
    assertEquals("[Radiologist is mandatory.]", v.getErrors().toString());
    assertEquals("[Follow-up Procedure is mandatory.]", v.getWarnings().toString());
  }
}
