/*
 * Posts the operation buttons of a layout form (cOp) to layout.jsp through LayoutIT's
 * cookie-keeping get and post, then checks the resulting pages and database rows. Two tests use
 * the report layout in edit mode for study 9.8.7.3. The others use the inputs-sample, schInsurer
 * and schOrder layouts on order ORD3. The upload test sends its multipart request with
 * SampleSite.session for orderclerk instead of the COOKIES of LayoutIT.
 */
package mellevex.layout;

import static mellevex.imsession.SampleSite.body;
import static mellevex.imsession.SampleSite.multipart;
import static mellevex.imsession.SampleSite.request;
import static mellevex.imsession.SampleSite.session;
import static mellevex.imsession.SampleSite.sql;
import static mellevex.layout.LayoutIT.get;
import static mellevex.layout.LayoutIT.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The operations that the buttons and inputs of a layout form post to the layout page, as the user
 * of LayoutIT.login, on study 3 of LayoutTest and order ORD3 of the sample site.
 */
public class LayoutOpsIT {

  /**
   * FORM is the shared start of each report-layout post; tests append cOp and the field the button
   * acts on.
   */
  static final String S3 = LayoutTest.S + "3", FORM = "cLayout=report&cMode=editonly&cStudy=" + S3;

  @BeforeClass
  public static void login() throws Exception {
    LayoutIT.login();
  }

  /**
   * Like LayoutIT.input but for any table, column and row; a null row names a record not yet
   * written.
   */
  static String input(String table, String colid, String row) {
    return Helper.URLEncode(new FieldInstancePointer(new FieldPointer(table, colid), row).composeFormInputName());
  }

  /** The report rows of study 3: "SOPIUID ISTATUS", separated by commas. */
  static String reports() throws Exception {
    // GROUP_CONCAT over no rows gives SQL NULL, which the tests compare with null once study 3 has
    // no reports.
    return sql("SELECT GROUP_CONCAT(CONCAT(SOPIUID, ' ', ISTATUS)) FROM Dcreport WHERE STYIUID=?", S3);
  }

  @Test
  public void buttonsAddAndDeleteRowsApproveAndUnfinal() throws Exception {
    // Add, given the report UID field with no row, creates a report whose SOPIUID starts with
    // 2.25.
    assertTrue(get("/cases/layout.jsp", FORM + "&cOp=Add&cField=" + input("Dcreport", "RSUI", null)).contains("Added."));
    // With a single row, the text before the first space is its SOPIUID.
    String row = reports().split(" ")[0];
    assertTrue(row.startsWith("2.25."));
    assertTrue(get("/cases/layout.jsp", FORM + "&cOp=Del&cField=" + input("Dcreport", "RSUI", row)).contains("Deleted."));
    assertEquals(null, reports());

    sql("INSERT INTO Dcreport (SOPIUID, STYIUID, ITYPE, INTID, ISTATUS) VALUES (?,?,'ADDENDUM',1,'TRANSCRIBED')", S3 + ".r.1", S3);
    String status = "&cField=" + input("Dcreport", "RIST", S3 + ".r.1");
    // Approve makes the addendum APPROVED and the study's MAINST 80. Unfinal below takes them back
    // to TRANSCRIBED and 60.
    assertTrue(get("/cases/layout.jsp", FORM + "&cOp=Approve" + status).contains("Approve done."));
    assertEquals(S3 + ".r.1 APPROVED", reports());
    assertEquals("80", sql("SELECT MAINST FROM Dcstudy WHERE STYIUID=?", S3));
    // RemoveAddendum is refused while the addendum is approved. After Unfinal it goes through and
    // leaves study 3 with no reports.
    assertTrue(get("/cases/layout.jsp", FORM + "&cOp=RemoveAddendum" + status).contains("does not apply"));
    get("/cases/layout.jsp", FORM + "&cOp=Unfinal" + status);
    assertEquals(S3 + ".r.1 TRANSCRIBED", reports());
    assertEquals("60", sql("SELECT MAINST FROM Dcstudy WHERE STYIUID=?", S3));
    get("/cases/layout.jsp", FORM + "&cOp=RemoveAddendum" + status);
    assertEquals(null, reports());
  }

  @Test
  public void buttonsPrintAndBack() throws Exception {
    assertTrue(get("/cases/layout.jsp", FORM + "&cOp=Print").contains("Printed report of study"));
    // cBack is URL-encoded; Back answers 302 with that address decoded in Location.
    HttpURLConnection c = post("/cases/layout.jsp", FORM + "&cOp=Back&cBack=%2Fcases%2Findex.jsp%3FcPage%3D2");
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location").endsWith("/cases/index.jsp?cPage=2"));
  }

  @Test
  public void inputsRefreshKeepsTypedValuesUnsaved() throws Exception {
    // Refresh redraws the form with the posted comment in its textarea but does not write it to
    // SchedulerOrder.
    String page = get("/cases/layout.jsp", "cLayout=inputs-sample&cMode=editonly&cRec=ORD3&cOp=Refresh&"
                      + input("SchedulerOrder", "0ZCM", "ORD3") + "=typed+not+saved");
    assertTrue(page.contains(">typed not saved</TEXTAREA>"));
    assertFalse("typed not saved".equals(sql("SELECT SZCM FROM SchedulerOrder WHERE SZID='ORD3'")));
  }

  @Test
  public void addNewOpensTheInsurerForm() throws Exception {
    // NewInsurer redirects to the schInsurer layout. Saving there with a new-row field and
    // cRec=ITINS1 creates that insurer, which is deleted at the end.
    HttpURLConnection c = post("/cases/layout.jsp", "cLayout=inputs-sample&cRec=ORD3&cOp=NewInsurer");
    assertTrue(c.getResponseCode() == 302 && c.getHeaderField("Location").endsWith("cLayout=schInsurer"));
    assertTrue(get("/cases/layout.jsp", "cLayout=schInsurer&cMode=editonly").contains("Insurance Provider"));
    get("/cases/layout.jsp", "cLayout=schInsurer&cMode=editonly&cRec=ITINS1&cOp=Save&" + input("SchedulerInsurer", "0INA", null) + "=Acme");
    assertEquals("Acme", sql("SELECT SINA FROM SchedulerInsurer WHERE SIID='ITINS1'"));
    sql("DELETE FROM SchedulerInsurer WHERE SIID=?", "ITINS1");
  }

  @Test
  public void uploadAttachesAFileToTheOrder() throws Exception {
    // Upload saves the form: the validator wants an insurer of the order; a user of its own edits orders
    sql("REPLACE INTO SchedulerOrderInsurer (SQID, SZID, SQPI) VALUES (?,?,?)", "ITOI3", "ORD3", "INS1");
    // The file part waiver.txt with content "signed" is sent along with the form fields.
    String page = body(request("/cases/layout.jsp", multipart("cLayout", "schOrder", "cMode", "editonly", "cRec", "ORD3", "cOp", "Upload",
      "cUploadType", "Waiver Form", "cUploadFile:waiver.txt", "signed"), session("orderclerk", "Ho")));
    assertTrue(page, page.contains("Uploaded waiver.txt.") && page.contains("NAME=cUploadFile"));
    String row = sql("SELECT CONCAT(SXID, ' ', SXTY) FROM SchedulerAttachment WHERE SZID='ORD3' AND SXFN='waiver.txt'");
    assertTrue(row, row.startsWith("2.25.") && row.endsWith(" Waiver Form"));
    // The upload is stored under VAR/attachments/ORD3/; the test removes the file and then its
    // directory.
    File f = new File(IMEnv.getEnv("VAR"), "attachments/ORD3/waiver.txt");
    assertEquals("signed", Files.readString(f.toPath()));
    sql("DELETE FROM SchedulerAttachment WHERE SZID=?", "ORD3");
    sql("DELETE FROM SchedulerOrderInsurer WHERE SQID=?", "ITOI3");
    f.delete();
    f.getParentFile().delete();
  }
}
