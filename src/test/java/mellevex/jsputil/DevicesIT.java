/*
 * Integration test that drives the device admin pages and the interface pages of the running web
 * app as a Support user, in one ordered scenario. The first part adds and edits devices, then
 * covers HL7, child redirection, workflow, global rules, printer, restarts, the rules popup and
 * removal. The second part calls /iface/device.jsp with no login, with user and password, and
 * under an IP access rule. Before the test, keep saves the config files, and restore puts them
 * back after; access.cfg is saved and restored separately inside a finally. The static cookie used
 * by call changes between steps, so their order matters. Devices left by an earlier run are
 * removed at the start, and those still present at the end are removed too.
 */
package mellevex.jsputil;

import static mellevex.imsession.SampleSite.BASE;
import static mellevex.imsession.SampleSite.body;
import static mellevex.imsession.SampleSite.keep;
import static mellevex.imsession.SampleSite.login;
import static mellevex.imsession.SampleSite.multipart;
import static mellevex.imsession.SampleSite.request;
import static mellevex.imsession.SampleSite.restore;
import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The device pages of the running web app: /imadmin/dicom.jsp, showCoercionRules.jsp and the
 * interface pages.
 */
public class DevicesIT {

  /** the site's files that the device changes write */
  static final String[] CONFIGS = { IMEnv.getEnv("HL7_DEVICE_CONFIG"), IMEnv.getEnv("IFACE_REPORT_CONFIG_FILE"),
                                    IMEnv.getEnv("IFACE_ORDER_CONFIG_FILE"), IMEnv.getEnv("DCMTK_VAR") + "/printer.cfg" };
  /**
   * Session cookie that call sends. It is set to null for the interface steps that must run
   * without a session.
   */
  static String cookie;
  /**
   * Contents of CONFIGS as saved by keep, put back by restore.
   */
  Map<String, String> configs;

  @Before
  public void keepConfigs() {
    configs = keep(CONFIGS);
  }

  @After
  public void restoreConfigs() {
    restore(configs);
  }

  /** A request; form is name, value... (a multipart post when multipart is true). */
  static String call(String path, boolean multipart, String... form) throws Exception {
    // A multipart body is built from the name and value pairs.
    String post = multipart ? multipart(form) : null;
    // Otherwise builds name=value pairs joined by &, with values URL-encoded as UTF-8. An empty
    // form leaves post null.
    for (int i = 0; !multipart && i < form.length; i += 2)
      post = (i > 0 ? post + "&" : "") + form[i] + '=' + URLEncoder.encode(form[i + 1], "UTF-8");
    HttpURLConnection c = request(path, post, cookie);
    // A redirect is returned as the text 302, Location and Set-Cookie, so a test can read the
    // target and the new cookie.
    if (c.getResponseCode() == 302) return "302 " + c.getHeaderField("Location") + " " + c.getHeaderField("Set-Cookie");
    return body(c);
  }

  static String dicom(String... form) throws Exception {
    return call("/imadmin/dicom.jsp", false, form);
  }

  static String file(String env, String name) {
    // A null from readTextFile becomes "", so the checks on a missing file fail as assertions.
    String s = Helper.readTextFile(IMEnv.getEnv(env) + "/" + name);
    return s == null ? "" : s;
  }

  @Test
  public void devicePagesAndInterface() throws Exception {
    // a user with the Support right, who edits parent, child and workflow too
    sql("INSERT IGNORE INTO Access (ID, PASSWD, AGROUP, RIGHTS) VALUES ('itsupport', ?, 'Admin', 'A@')", IMSession.hashPassword("it"));
    cookie = login("itsupport", "it");
    // Removes devices an earlier run may have left; the answers are not checked.
    for (String id : new String[] {"ITD", "ITH", "ITC", "ITW", "ITV", "IFD"}) dicom("p_op", "remove", "p_id", id);
    // add: the refused licence adds no DICOM device, so the test's own DICOM device is its own row
    assertTrue(dicom("p_op", "add", "p_id", "ITD", "p_host", "127.0.0.1", "p_port", "104", "p_type", "D", "p_protocol", "T")
               .contains("You have a license for only -1 devices"));
    assertNull(DicomToolbox.getType("ITD"));
    sql("INSERT INTO Target (ID, HOST, HOSTNAME, PORT, TYPE, PROTOCOL) VALUES (?, ?, ?, '104', 'D', 'T')", "ITD", "127.0.0.1", "127.0.0.1");
    assertTrue(dicom("p_op", "add", "p_id", "ITH", "p_host", "localhost", "p_port", "2575", "p_type", "H", "p_protocol", "T")
               .contains("<H3>Device ITH</H3>"));
    dicom("p_op", "add", "p_id", "ITC", "p_host", "127.0.0.2", "p_port", "104", "p_type", "C", "p_protocol", "T");
    dicom("p_op", "add", "p_id", "ITW", "p_host", "localhost", "p_port", "104", "p_type", "W", "p_protocol", "T");
    // The new device's page shows an AE title field named __AET plus the device id.
    assertTrue(dicom("p_op", "add", "p_id", "ITV", "p_host", "localhost", "p_port", "104", "p_type", "V", "p_protocol", "T")
               .contains("NAME=\"__AETITV\""));
    // Reusing an id is refused, as is a port that is not a number.
    assertTrue(dicom("p_op", "add", "p_id", "ITD", "p_host", "h", "p_port", "1", "p_type", "H", "p_protocol", "T")
               .contains("Make sure that the ID is unique."));
    assertTrue(dicom("p_op", "add", "p_id", "ITX", "p_host", "h", "p_port", "1x", "p_type", "D", "p_protocol", "T")
               .contains("Port must be a number."));
    // edit: services, AE, settings, coercion rules; renaming the AE moves its rules
    String page = call("/imadmin/dicom.jsp", true, "p_op", "edit", "p_id", "ITD", "p_host", "127.0.0.1", "p_port", "104",
      "p_protocol", "T", "__AETITD", "ITAE", "ds_StrU", "on", "ds_RM_U", "on", "ds_RM_P", "on", "transferSyntax", "xe",
      "caseInsensitive", "true", "content", "(0008,0080) = \"X\"\n");
    assertTrue(page, page.contains("Restart Dicom Server") && page.contains("NAME='ds_RM_P' VALUE='on' checked")
               && page.contains("<TR class=BgShadow>\n<TD>&nbsp;ITD"));
    // caseInsensitive=true is written as CaseInsensitive=2. report.cfg gains a line with the AE
    // title.
    assertTrue(file("DICOM_VAR", "devices/ITD.cfg").contains("CaseInsensitive=2"));
    assertTrue(file("IFACE_VAR", "report.cfg").contains("ITD D 127.0.0.1 104 ITAE - -"));
    // Renaming the AE title to ITAE2 moves the mapping file: ITAE2.map now exists and ITAE.map is
    // gone.
    call("/imadmin/dicom.jsp", true, "p_op", "edit", "p_id", "ITD", "p_host", "127.0.0.1", "p_port", "104",
      "p_protocol", "T", "__AETITD", "ITAE2", "ds_StrU", "on", "ds_RM_U", "on", "ds_RM_P", "on", "content", "(0008,0080) = \"X\"\n");
    assertTrue(file("DICOM_VAR", "mappings/ITAE2.map").contains("(0008,0080)"));
    assertFalse(new File(IMEnv.getEnv("DICOM_VAR") + "/mappings/ITAE.map").exists());
    // The incomplete rule (0008,0080) = is refused.
    assertTrue(call("/imadmin/dicom.jsp", true, "p_op", "edit", "p_id", "ITD", "p_host", "127.0.0.1", "p_port", "104",
      "p_protocol", "T", "__AETITD", "ITAE2", "ds_StrU", "on", "ds_RM_U", "on", "ds_RM_P", "on", "content", "(0008,0080) =")
      .contains("Coercion Syntax Error Detected"));
    // HL7 device: ids, ack, messages and a .vmd upload
    call("/imadmin/dicom.jsp", true, "p_op", "edit", "p_id", "ITH", "p_host", "localhost", "p_port", "2575",
      "p_protocol", "T", "__AIDITH", "APP", "__FIDITH", "FAC", "hs_Ackn", "AkSy", "hs_RepU", "on", "vmdITH:up.vmd", "MAP");
    assertTrue(file("HL7_VAR", "devices.cfg").contains("ITH 127.0.0.1 2575 S APP FAC"));
    assertEquals("MAP", file("HL7_VMD_DIR", "ITH.vmd"));
    // child: its redirection settings
    page = call("/imadmin/dicom.jsp", true, "p_op", "edit", "p_id", "ITC", "p_host", "127.0.0.2", "p_port", "104",
      "p_protocol", "T", "__AETITC", "ITCAE", "cRedirServerLocal", "true", "cRedirURL", "https://child", "cRedirLocalIPs",
      "10.0.0.*", "cDefRedirProt", "https", "content", "");
    assertTrue(page.contains("cRedirLocalIPs") && page.contains("<option value=\"https\" selected>"));
    // The file holds the local flag and the redirect host as comment lines, then the IP pattern.
    assertEquals("# ServerLocal: true\n# Host: https://child\n10.0.0.*", file("DICOM_VAR", "devices/ITC_localIPs.cfg"));
    assertTrue(dicom("p_op", "edit", "p_id", "ITW", "p_host", "localhost", "p_port", "104", "p_protocol", "T",
      "__AETITW", "WS1").contains("<TD>WS1</TD>"));
    // workflow: LOCAL and ITD send reports to ITH; the reverse edge is refused
    page = dicom("p_op", "wfRep", "PLOCALXITH", "on", "FITDXITH", "on");
    assertTrue(page.contains("NAME='FITDXITH' VALUE='on' checked") && page.contains("Restart HL7"));
    assertTrue(file("IFACE_VAR", "report.cfg").contains("LOCAL - - - - - ITH[HL7_REPORT_PRELIMINARY]"));
    // ITH to ITD would close a loop with ITD to ITH, so the change is refused.
    assertTrue(dicom("p_op", "wfRep", "FITDXITH", "on", "FITHXITD", "on").contains("Circle detected."));
    // global rules, printers, restarts, the rules popup
    dicom("p_op", "CoercionSavepre", "content", "delete (0010,1000)\n");
    assertEquals("delete (0010,1000)\n", file("DICOM_VAR", "mappings/global/pre.map"));
    assertTrue(dicom("p_op", "CoercionSavepost", "content", "delete").contains("Coercion Syntax Error Detected"));
    dicom("p_op", "CoercionSavepost", "content", "# Trailing Global DICOM mapping \n");
    dicom("p_op", "CoercionSavepre", "content", "# Preceding Global DICOM mapping \n");
    // CR LF in the form becomes LF in printer.cfg.
    dicom("p_op", "printer", "cPrinter", "a\r\nb");
    assertEquals("a\nb", file("DCMTK_VAR", "printer.cfg"));
    // Deleting the log leaves only this run's restarts in it.
    new File(IMEnv.getEnv("VAR") + "/log/restarts.log").delete();
    assertTrue(dicom("p_op", "todo", "p_todo_1", "1", "p_todo_8", "8").contains("Tasks done."));
    assertTrue(file("VAR", "log/restarts.log").contains("restart hl7"));
    assertTrue(call("/imadmin/showCoercionRules.jsp", false).contains("delete (gggg,eeee)"));
    // remove
    dicom("p_op", "remove", "p_id", "ITD");
    // Removing ITD drops its line from report.cfg.
    assertFalse(file("IFACE_VAR", "report.cfg").contains("ITD"));

    // interface: refused, by user, by IP rule
    cookie = null;
    // With neither cookie nor credentials, the call fails.
    assertTrue(call("/iface/device.jsp", false).contains("#RESULT: FAILED"));
    String r = call("/iface/device.jsp?cUser=admin&cPasswd=admin", false);
    // Credentials in the query lead to a redirect to the bare page, which sets an IMSID cookie,
    // and the password is not in the Location.
    assertTrue(r, r.startsWith("302 " + BASE + "/iface/device.jsp IMSID=")); // no password in the redirect
    // Takes the third space-separated part, the Set-Cookie value, up to its first ;.
    cookie = r.split(" ")[2].split(";")[0];
    assertTrue(call("/iface/device.jsp", false).contains("#USERID: admin\n#RESULT: OK"));
    cookie = null;
    String access = IMEnv.getEnv("IFACE_VAR") + "/access.cfg";
    Map<String, String> accessCfg = keep(access);
    // The rule gives right A to the loopback range, so calls without a session act as
    // remote:127.0.0.1.
    Helper.writeTextFile(access, "127.0.0.0/8=A\n");
    try {
      r = call("/iface/device.jsp", true, "p_op", "add", "p_id", "IFD", "p_host", "127.0.0.2", "p_port", "104",
        "p_type", "D", "p_protocol", "T");
      // The licence refuses this add too, so the row is inserted directly.
      assertTrue(r, r.contains("#USERID: remote:127.0.0.1\n#RESULT: FAILED") && r.contains("license for only -1 devices"));
      sql("INSERT INTO Target (ID, HOST, HOSTNAME, PORT, TYPE, PROTOCOL) VALUES (?, ?, ?, '104', 'D', 'T')", "IFD", "127.0.0.2", "127.0.0.2");
      assertTrue(call("/iface/device.jsp", true, "p_op", "edit", "p_id", "IFD", "p_aetitle", "ITCAE")
        .contains("#ERROR: A device (ITC) already exists with this IP address and AETitle."));
      assertTrue(call("/iface/device.jsp", true, "p_op", "edit", "p_id", "IFD", "p_aetitle", "IFAE", "s_MWLP", "true")
        .contains("#RESULT: OK"));
      // Event N from IFD to ITH becomes an HL7_ORDER_CREATED entry in order.cfg.
      assertTrue(call("/iface/device.jsp", false, "p_op", "flow", "p_event", "N", "p_source", "IFD", "p_target", "ITH",
        "p_on", "true").contains("#RESULT: OK"));
      assertTrue(file("IFACE_VAR", "order.cfg").contains("IFD D 127.0.0.2 104 IFAE - ITH[HL7_ORDER_CREATED]"));
      // The reverse edge would close a loop and is refused.
      assertTrue(call("/iface/device.jsp", false, "p_op", "wfOrd", "NITHXIFD", "true")
        .contains("#ERROR: Circle detected."));
      // The third line of the answer is the path of the record file that the import wrote.
      r = call("/iface/import.jsp", false, "cFields", "PAID,PANM", "PAID", "123", "PANM", "Doe^J");
      String rec = Helper.readTextFile(r.split("\n")[2].trim());
      assertTrue(r, rec.contains("PAID=123\n") && rec.contains("PANM=Doe^J\n"));
      // With only O for the address, naming admin or system by cUserID still fails.
      Helper.writeTextFile(access, "127.0.0.0/8=O\n"); // a user named by cUserID gets no more than the address
      assertTrue(call("/iface/device.jsp?cUserID=admin", false).contains("#USERID: admin\n#RESULT: FAILED"));
      assertTrue(call("/iface/device.jsp?cUserID=system", false).contains("#USERID: system\n#RESULT: FAILED"));
    } finally {
      restore(accessCfg);
    }
    // Logs in again to remove the devices still present; ITD is already gone.
    cookie = login("itsupport", "it");
    for (String id : new String[] {"ITH", "ITC", "ITW", "ITV", "IFD"}) dicom("p_op", "remove", "p_id", id);
  }
}
