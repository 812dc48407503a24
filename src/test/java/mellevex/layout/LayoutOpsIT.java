package mellevex.layout;

import static mellevex.layout.LayoutIT.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorPagesIT;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The operations that the buttons and inputs of a layout form post to the layout page, as the user
 * of LayoutIT.login, on study 3 of LayoutTest and order ORD3 of the sample site.
 */
public class LayoutOpsIT {

  static final String S3 = LayoutTest.S + "3", FORM = "cLayout=report&cMode=editonly&cStudy=" + S3;

  @BeforeClass
  public static void login() throws Exception {
    LayoutIT.login();
  }

  static String input(String table, String colid, String row) {
    return Helper.URLEncode(new FieldInstancePointer(new FieldPointer(table, colid), row).composeFormInputName());
  }

  /** The report rows of study 3: "SOPIUID ISTATUS", separated by commas. */
  static String reports() throws Exception {
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT GROUP_CONCAT(CONCAT(SOPIUID, ' ', ISTATUS)) FROM Dcreport WHERE STYIUID='" + S3 + "'");
    return rs.next() ? rs.getString(1) : null;
  }

  @Test
  public void buttonsAddAndDeleteRowsApproveAndUnfinal() throws Exception {
    assertTrue(get("/cases/layout.jsp", FORM + "&cOp=Add&cField=" + input("Dcreport", "RSUI", null)).contains("Added."));
    String row = reports().split(" ")[0];
    assertTrue(row.startsWith("2.25."));
    assertTrue(get("/cases/layout.jsp", FORM + "&cOp=Del&cField=" + input("Dcreport", "RSUI", row)).contains("Deleted."));
    assertEquals(null, reports());

    LayoutTest.sql("INSERT INTO Dcreport (SOPIUID, STYIUID, ITYPE, INTID, ISTATUS) VALUES (?,?,'ADDENDUM',1,'TRANSCRIBED')", S3 + ".r.1", S3);
    String status = "&cField=" + input("Dcreport", "RIST", S3 + ".r.1");
    assertTrue(get("/cases/layout.jsp", FORM + "&cOp=Approve" + status).contains("Approve done."));
    assertEquals(S3 + ".r.1 APPROVED", reports());
    assertEquals("80", LayoutIT.study("MAINST", S3));
    assertTrue(get("/cases/layout.jsp", FORM + "&cOp=RemoveAddendum" + status).contains("does not apply"));
    get("/cases/layout.jsp", FORM + "&cOp=Unfinal" + status);
    assertEquals(S3 + ".r.1 TRANSCRIBED", reports());
    assertEquals("60", LayoutIT.study("MAINST", S3));
    get("/cases/layout.jsp", FORM + "&cOp=RemoveAddendum" + status);
    assertEquals(null, reports());
  }

  @Test
  public void buttonsPrintAndBack() throws Exception {
    assertTrue(get("/cases/layout.jsp", FORM + "&cOp=Print").contains("Printed report of study"));
    HttpURLConnection c = (HttpURLConnection) new URL(LayoutIT.BASE + "/cases/layout.jsp").openConnection();
    c.setInstanceFollowRedirects(false);
    c.setRequestProperty("Cookie", String.join("; ", LayoutIT.COOKIES.values()));
    c.setDoOutput(true);
    c.getOutputStream().write((FORM + "&cOp=Back&cBack=%2Fcases%2Findex.jsp%3FcPage%3D2").getBytes(StandardCharsets.UTF_8));
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location").endsWith("/cases/index.jsp?cPage=2"));
  }

  @Test
  public void inputsRefreshKeepsTypedValuesUnsaved() throws Exception {
    String page = get("/cases/layout.jsp", "cLayout=inputs-sample&cMode=editonly&cRec=ORD3&cOp=Refresh&"
                      + input("SchedulerOrder", "0ZCM", "ORD3") + "=typed+not+saved");
    assertTrue(page.contains(">typed not saved</TEXTAREA>"));
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT SZCM FROM SchedulerOrder WHERE SZID='ORD3'");
    assertTrue(rs.next() && !"typed not saved".equals(rs.getString(1)));
  }

  @Test
  public void addNewOpensTheInsurerForm() throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(LayoutIT.BASE + "/cases/layout.jsp").openConnection();
    c.setInstanceFollowRedirects(false);
    c.setRequestProperty("Cookie", String.join("; ", LayoutIT.COOKIES.values()));
    c.setDoOutput(true);
    c.getOutputStream().write("cLayout=inputs-sample&cRec=ORD3&cOp=NewInsurer".getBytes(StandardCharsets.UTF_8));
    assertTrue(c.getResponseCode() == 302 && c.getHeaderField("Location").endsWith("cLayout=schInsurer"));
    assertTrue(get("/cases/layout.jsp", "cLayout=schInsurer&cMode=editonly").contains("Insurance Provider"));
    get("/cases/layout.jsp", "cLayout=schInsurer&cMode=editonly&cRec=ITINS1&cOp=Save&" + input("SchedulerInsurer", "0INA", null) + "=Acme");
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT SINA FROM SchedulerInsurer WHERE SIID='ITINS1'");
    assertTrue(rs.next() && "Acme".equals(rs.getString(1)));
    LayoutTest.sql("DELETE FROM SchedulerInsurer WHERE SIID=?", "ITINS1");
  }

  @Test
  public void uploadAttachesAFileToTheOrder() throws Exception {
    // Upload saves the form: the validator wants an insurer of the order; a user of its own edits orders
    LayoutTest.sql("REPLACE INTO SchedulerOrderInsurer (SQID, SZID, SQPI) VALUES (?,?,?)", "ITOI3", "ORD3", "INS1");
    HttpURLConnection c = (HttpURLConnection) new URL(LayoutIT.BASE + "/cases/layout.jsp").openConnection();
    c.setRequestProperty("Cookie", IMSession.COOKIE + "=" + PriorPagesIT.login("orderclerk", "Ho"));
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
    c.setDoOutput(true);
    StringBuilder sb = new StringBuilder();
    for (String[] p : new String[][] {{"cLayout", "schOrder"}, {"cMode", "editonly"}, {"cRec", "ORD3"}, {"cOp", "Upload"},
                                      {"cUploadType", "Waiver Form"}, {"cUploadFile\"; filename=\"waiver.txt", "signed"}})
      sb.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(p[0]).append("\"\r\n\r\n").append(p[1]).append("\r\n");
    c.getOutputStream().write((sb + "--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
    String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(page, page.contains("Uploaded waiver.txt.") && page.contains("NAME=cUploadFile"));
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT SXID, SXTY FROM SchedulerAttachment WHERE SZID='ORD3' AND SXFN='waiver.txt'");
    assertTrue(rs.next() && rs.getString(1).startsWith("2.25.") && "Waiver Form".equals(rs.getString(2)));
    File f = new File(IMEnv.getEnv("VAR"), "attachments/ORD3/waiver.txt");
    assertEquals("signed", Files.readString(f.toPath()));
    LayoutTest.sql("DELETE FROM SchedulerAttachment WHERE SZID=?", "ORD3");
    LayoutTest.sql("DELETE FROM SchedulerOrderInsurer WHERE SQID=?", "ITOI3");
    f.delete();
    f.getParentFile().delete();
  }
}
