package mellevex.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.validator.ValidatorTest;
import mellevex.util.Helper;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The order validator on the layout page of the running web app, as the user of LayoutIT.login:
 * the sample layout schOrder on the orders of ValidatorTest.
 */
public class ValidatorIT {

  static final String FORM = "cLayout=schOrder&cMode=editonly&cRec=";

  @BeforeClass
  public static void login() throws Exception {
    LayoutIT.login();
    ValidatorTest.records();
  }

  static String name(String table, String row, String colid) {
    return Helper.URLEncode(new FieldInstancePointer(new FieldPointer(table, colid), row).composeFormInputName());
  }

  @Test
  public void refreshCopiesThePatientsInsurerAndSaveStoresIt() throws Exception {
    String row = "VOI2", qpi = name("SchedulerOrderInsurer", row, "0QPI");
    String html = LayoutIT.get("/cases/layout.jsp", FORM + "VORD2&cOp=Refresh&cField=" + qpi + "&" + qpi + "=VINS1");
    assertTrue(html, html.contains("value='POL-1'") && html.contains("value='GR-1'"));
    String save = FORM + "VORD2&cOp=Save&" + name("SchedulerOrder", "VORD2", "0ZLA") + "=Left&"
      + name("SchedulerOrderInsurer", row, "0QPO") + "=POL-1";
    html = LayoutIT.get("/cases/layout.jsp", save);
    assertTrue(html, html.contains("Saved.") && html.contains("Insurance Company Acme Health requires a pre-certification number."));
    assertEquals("POL-1", ValidatorTest.one("SELECT SQPO FROM SchedulerOrderInsurer WHERE SQID='VOI2'"));
    assertEquals("no", ValidatorTest.one("SELECT SZMN FROM SchedulerOrder WHERE SZID='VORD2'"));
  }

  @Test
  public void saveRefusesAnOrderWithErrors() throws Exception {
    String html = LayoutIT.get("/cases/layout.jsp", FORM + "VORD1&cOp=Save&" + name("SchedulerOrder", "VORD1", "0ZAN") + "=V3001");
    assertTrue(html, html.contains("Not saved.") && html.contains("Accession No. V3001 is already used by VORD3."));
    assertEquals("V1001", ValidatorTest.one("SELECT SZAN FROM SchedulerOrder WHERE SZID='VORD1'"));
    html = LayoutIT.get("/cases/layout.jsp", FORM + "VORD1&cOp=Save&" + name("SchedulerOrder", "VORD1", "0ZAN") + "=V1002");
    assertTrue(html, html.contains("Saved."));
    assertEquals("V1002", ValidatorTest.one("SELECT SZAN FROM SchedulerOrder WHERE SZID='VORD1'"));
  }
}
