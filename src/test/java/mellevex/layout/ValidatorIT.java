/*
 * Integration tests that drive the running web app over HTTP and post layout.jsp forms for the
 * schOrder layout in editonly mode. After each request they check the returned page for the Saved,
 * Not saved and Added messages and the validator texts. They then query the database to confirm
 * what was stored. Form input names come from FieldInstancePointer, so the requests use the same
 * names the layout renders. The class logs in once before any test and calls ValidatorTest.records
 * to set up the orders the tests submit.
 */
package mellevex.layout;

import static mellevex.imsession.SampleSite.body;
import static mellevex.imsession.SampleSite.request;
import static mellevex.imsession.SampleSite.session;
import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.validator.ValidatorTest;
import mellevex.util.Helper;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The order validator on the layout page of the running web app, as the user of LayoutIT.login (or a
 * user of its own with the scheduler rights): the sample layout schOrder on the orders of ValidatorTest.
 */
public class ValidatorIT {

  /**
   * The string ends with cRec=, so callers append the order ID directly, as in FORM + "VORD2".
   */
  static final String FORM = "cLayout=schOrder&cMode=editonly&cRec=";

  @BeforeClass
  public static void login() throws Exception {
    LayoutIT.login();
    ValidatorTest.records();
  }

  /**
   * Builds the form input name for column colid of table at row, then URL-encodes it so it can go
   * straight into a query string. A null row names the input of a record that does not exist yet,
   * as the Add test uses.
   */
  static String name(String table, String row, String colid) {
    return Helper.URLEncode(new FieldInstancePointer(new FieldPointer(table, colid), row).composeFormInputName());
  }

  @Test
  public void refreshCopiesThePatientsInsurerAndSaveStoresIt() throws Exception {
    String row = "VOI2", qpi = name("SchedulerOrderInsurer", row, "0QPI");
    // cOp=Refresh with cField set to the 0QPI input asks for the page again after that field
    // changed to VINS1. The page must then carry POL-1 and GR-1 as input values.
    String html = LayoutIT.get("/cases/layout.jsp", FORM + "VORD2&cOp=Refresh&cField=" + qpi + "&" + qpi + "=VINS1");
    assertTrue(html, html.contains("value='POL-1'") && html.contains("value='GR-1'"));
    String save = FORM + "VORD2&cOp=Save&" + name("SchedulerOrder", "VORD2", "0ZLA") + "=Left&"
      + name("SchedulerOrderInsurer", row, "0QPO") + "=POL-1";
    html = LayoutIT.get("/cases/layout.jsp", save);
    // Saved. appears next to the pre-certification message, so that message does not stop the
    // save.
    assertTrue(html, html.contains("Saved.") && html.contains("Insurance Company Acme Health requires a pre-certification number."));
    assertEquals("POL-1", sql("SELECT SQPO FROM SchedulerOrderInsurer WHERE SQID='VOI2'"));
    assertEquals("no", sql("SELECT SZMN FROM SchedulerOrder WHERE SZID='VORD2'"));
  }

  @Test
  public void saveRefusesAnOrderWithErrors() throws Exception {
    String html = LayoutIT.get("/cases/layout.jsp", FORM + "VORD1&cOp=Save&" + name("SchedulerOrder", "VORD1", "0ZAN") + "=V3001");
    // V3001 clashes with VORD3, so the save is refused and the next query shows that VORD1 still
    // holds V1001.
    assertTrue(html, html.contains("Not saved.") && html.contains("Accession No. V3001 is already used by VORD3."));
    assertEquals("V1001", sql("SELECT SZAN FROM SchedulerOrder WHERE SZID='VORD1'"));
    html = LayoutIT.get("/cases/layout.jsp", FORM + "VORD1&cOp=Save&" + name("SchedulerOrder", "VORD1", "0ZAN") + "=V1002");
    assertTrue(html, html.contains("Saved."));
    assertEquals("V1002", sql("SELECT SZAN FROM SchedulerOrder WHERE SZID='VORD1'"));
  }

  @Test
  public void addGivesANewOrderItsInsurerAndEmptyNumbersAreNull() throws Exception {
    // a user of its own with the rights to edit orders
    String cookie = session("orderclerk", "Ho"), page = "/cases/layout.jsp";
    // The plain GET must already offer the Add submit to this user before the test posts the add.
    assertTrue(body(request(page + "?" + FORM + "VNEW2", null, cookie)).contains("'Add','_FFP_"));
    // The request ends with an empty 0ZAN=, so each caller appends the accession number it tries.
    // cField names the insurer input of the new record, and 0ZAM is sent empty.
    String add = FORM + "VNEW2&cOp=Add&cField=" + name("SchedulerOrderInsurer", null, "0QID") + "&" + name("SchedulerOrder", null, "0ZAM")
      + "=&" + name("SchedulerOrder", null, "0ZAN") + "=";
    String html = body(request(page, add + "V2001", cookie));
    assertTrue(html, html.contains("Not saved.") && html.contains("Accession No. V2001 is already used by VORD2."));
    assertTrue(body(request(page, add + "V9001", cookie)).contains("Added."));
    // COALESCE turns NULL into the text null, so "V9001 null" shows that the empty 0ZAM input was
    // stored as NULL and not as an empty string.
    assertEquals("V9001 null", sql("SELECT CONCAT(SZAN, ' ', COALESCE(SZAM, 'null')) FROM SchedulerOrder WHERE SZID='VNEW2'"));
    // The insurer row created by Add has an ID the test cannot know, so it is read back to build
    // that row's input name.
    String row = sql("SELECT SQID FROM SchedulerOrderInsurer WHERE SZID='VNEW2'"), save = FORM + "VNEW2&cOp=Save&"
      + name("SchedulerOrder", "VNEW2", "0ZAM") + "=";
    html = body(request(page, save + "300&" + name("SchedulerOrder", "VNEW2", "0ZPI") + "=VPAT2&" + name("SchedulerOrder", "VNEW2", "0ZRI")
                        + "=REF1&" + name("SchedulerOrderInsurer", row, "0QPI") + "=VINS2", cookie));
    assertTrue(html, html.contains("Saved."));
    // Posting 0ZAM empty again after it was 300 must bring SZAM back to NULL, which the closing
    // join checks together with the other saved fields.
    assertTrue(body(request(page, save, cookie)).contains("Saved."));
    assertEquals("VPAT2 REF1 null VINS2", sql("SELECT CONCAT(SZPI, ' ', SZRI, ' ', COALESCE(SZAM, 'null'), ' ', SQPI) "
                                                 + "FROM SchedulerOrder o JOIN SchedulerOrderInsurer i USING (SZID) WHERE SZID='VNEW2'"));
  }
}
