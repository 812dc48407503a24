/*
 * Drives the inputs-sample layout over HTTP through LayoutIT's cookie-keeping helpers. One test
 * posts a Save form for record TORD3 and reads the saved values back in view mode. The other asks
 * fieldvalues.jsp for an adjust field of patient PAT2 and checks that inputs.js carries the
 * updating script. login runs once before both tests, so the session cookies and the sample
 * records exist first.
 */
package mellevex.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.input.InputMacrosTest;
import mellevex.util.Helper;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The input macros of the sample layout inputs-sample in the running web app, as the user of
 * LayoutIT.login: what their inputs post is saved, and the adjust fields of a foreign ID are looked up.
 */
public class InputMacrosIT {

  @BeforeClass
  public static void login() throws Exception {
    LayoutIT.login();
    InputMacrosTest.records();
  }

  /**
   * Builds one "&name=value" pair of the form. The name is the one FieldInstancePointer composes
   * for the given SchedulerOrder column on row TORD3, and name and value are both URL-encoded.
   */
  static String field(String colid, String value) {
    FieldInstancePointer fi = new FieldInstancePointer(new FieldPointer("SchedulerOrder", colid), "TORD3");
    return "&" + Helper.URLEncode(fi.composeFormInputName()) + "=" + Helper.URLEncode(value);
  }

  @Test
  public void postedInputsAreSaved() throws Exception {
    String page = "/cases/layout.jsp?cLayout=inputs-sample&cRec=TORD3";
    String edit = LayoutIT.get(page + "&cMode=editonly", null);
    assertTrue(edit.contains("src=\"/cases/inputs.js\"") && edit.contains("Create New Patient"));
    // Start is posted as 20240302_101500 and shown below as 2024-03-02 10:15:00. Priority 2 is
    // shown as Stat, and the patient and referrer IDs come back as the names checked in the view.
    String form = "cLayout=inputs-sample&cMode=editonly&cOp=Save&cRec=TORD3" + field("0ZSS", "20240302_101500")
      + field("0ZBL", "yes") + field("0ZPY", "2") + field("0ZNT", "[2024-03-02 10:00 admin] first note")
      + field("0ZPI", "PAT1") + field("0ZRI", "REF2") + field("0ZAN", "7001");
    assertTrue(LayoutIT.get("/cases/layout.jsp", form).contains("Saved."));
    String view = LayoutIT.get(page, null);
    for (String s : new String[] {"Accession No.: 7001", "Start: 2024-03-02 10:15:00", "Block: yes", "Priority: Stat",
                                  "Notes: [2024-03-02 10:00 admin] first note", "Patient: Doe^Jane/1970-01-02",
                                  "Referrer: Quinn^Michaela"})
      assertTrue(s, view.contains(s));
  }

  @Test
  public void adjustFieldsAreLookedUp() throws Exception {
    // %23 is the encoded '#', so the query field 0PKP_a#b comes back as the line "a#b=yes" for
    // patient PAT2.
    assertEquals("a#b=yes\n", LayoutIT.get("/cases/fieldvalues.jsp?cTable=SchedulerPatient&cFilterField=0PID"
      + "&cQField=0PKP_a%23b&cFilterValue=PAT2", null));
    assertTrue(LayoutIT.get("/cases/inputs.js", null).contains("function updateOtherFields(value, query)"));
  }
}
