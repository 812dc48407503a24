/*
 * Exercises DicomToolbox's device rules directly against the sample site's database: field checks,
 * adding and removing devices, service checkboxes, message-flow circles and restart to-do bits,
 * along with Coercion's map syntax and IPMask matching. The files named by DevicesIT.CONFIGS are
 * snapshotted once before the first test and written back after the last, so all tests share that
 * state. The device tests remove their UT* ids before adding them, so rows left by an aborted run
 * do not turn an add into a duplicate refusal. licensed() supplies a session with a device
 * licence, and refused() turns an expected IMException into an assertion on its message.
 */
package mellevex.jsputil;

import static mellevex.http.IMRequestTest.request;
import static mellevex.imsession.SampleSite.keep;
import static mellevex.imsession.SampleSite.restore;
import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Coercion;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the device administration, on the sample site's database.
 */
public class DicomToolboxTest {

  /**
   * Contents of the DevicesIT.CONFIGS files as keep returned them, held for the whole class and
   * handed back to restore after the last test.
   */
  static Map<String, String> configs;

  @BeforeClass
  public static void keepConfigs() {
    configs = keep(DevicesIT.CONFIGS);
  }

  @AfterClass
  public static void restoreConfigs() {
    // Puts back the config files that device changes rewrite, such as the HL7 device config read
    // in two tests below.
    restore(configs);
  }

  /** A session of the test's own that holds a licence for 100 DICOM devices. */
  static IMSession licensed() {
    IMSession s = new IMSession(null, null, null);
    s.sessionVariables.setProperty("CTDeviceCount", "100");
    return s;
  }

  /**
   * Asserts that adding the device with a licensed session and protocol T throws an IMException
   * whose message contains the given text; that same text is the failure message if the add
   * succeeds.
   */
  static void refused(String id, String host, String port, String type, String message) throws Exception {
    try {
      DicomToolbox.addDevice(licensed(), id, host, port, type, "T");
      // fail throws an AssertionError, which the IMException catch below does not take, so a
      // device that is wrongly accepted fails the test here.
      fail(message);
    } catch (IMException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void checkDataNamesEachFault() {
    // An empty string means no fault; otherwise one message per fault is concatenated, which is
    // why one call below can report three.
    assertEquals("", DicomToolbox.checkData("CT_1", "127.0.0.1", "104"));
    // The id has a space and a '!', the host is only blank, and 70000 is above 65535, so three
    // separate messages are expected.
    String err = DicomToolbox.checkData("bad id!", " ", "70000");
    assertTrue(err, err.contains("ID must be") && err.contains("Host/IP should not be empty")
               && err.contains("Port must be between 0 and 65535"));
    // A non-numeric port gets its own message, distinct from the range message that 70000 and -1
    // produce.
    assertTrue(DicomToolbox.checkData("LOCAL", "h", "x").contains("Port must be a number"));
  }

  @Test
  public void addDeviceRefusesDuplicatesASecondParentAndBadPorts() throws Exception {
    DicomToolbox.removeDevice("UTPAR");
    DicomToolbox.removeDevice("UTD");
    // The parent is added with a plain session that has no CTDeviceCount set, and the call returns
    // the added device's type.
    assertEquals("P", DicomToolbox.addDevice(new IMSession(null, null, null), "UTPAR", "localhost", "104", "P", "T"));
    // The host is stored resolved: localhost comes back as 127.0.0.1.
    assertEquals("127.0.0.1", DicomToolbox.getDeviceProperty("UTPAR", "HOST"));
    // A new parent gets exactly these four services without any checkbox edit.
    assertEquals(new HashSet<String>(Arrays.asList("StrU", "StrP", "QR_U", "AFwd")),
                 DicomToolbox.getServicesFor("UTPAR"));
    // A second parent is refused even under a new id and host, as long as UTPAR still exists.
    refused("UTPAR2", "localhost", "104", "P", "There is already a Parent device.");
    DicomToolbox.addDevice(licensed(), "UTD", "127.0.0.1", "104", "D", "T");
    refused("UTD", "127.0.0.1", "104", "D", "Make sure that the ID is unique.");
    // A port of -1 is refused with the same range message that checkData gives.
    refused("UTX", "127.0.0.1", "-1", "D", "Port must be between 0 and 65535");
    // removeDevice returns the type of the device it removed.
    assertEquals("P", DicomToolbox.removeDevice("UTPAR"));
    DicomToolbox.removeDevice("UTD");
    // Removing the device also drops its service rows.
    assertTrue(DicomToolbox.getServicesFor("UTPAR").isEmpty());
  }

  @Test
  public void serviceBitsOfTheInterfaceEdit() throws Exception {
    DicomToolbox.removeDevice("UTS");
    DicomToolbox.addDevice(licensed(), "UTS", "127.0.0.1", "104", "D", "T");
    // Turning on StrU and MWLP reports STORESCPRESTART, the to-do bit telling the caller that the
    // storage service must restart.
    assertEquals(DicomToolbox.STORESCPRESTART, DicomToolbox.processDeviceServiceCheckboxesIface(
      new MultipartRequest(request("s_StrU", "true", "s_MWLP", "true", "p_id", "UTS")), "UTS"));
    assertEquals(2, DicomToolbox.getServicesFor("UTS").size());
    // A checkbox that is already on changes nothing, and MWLP, absent from this request, is left
    // as it was.
    assertEquals(DicomToolbox.NOTHING, DicomToolbox.processDeviceServiceCheckboxesIface(
      new MultipartRequest(request("s_StrU", "true")), "UTS"));
    DicomToolbox.processDeviceServiceCheckboxesIface(new MultipartRequest(request("s_StrU", "false")), "UTS");
    // An explicit "false" removes StrU, while MWLP, never sent, stays.
    assertEquals(Collections.singleton("MWLP"), DicomToolbox.getServicesFor("UTS"));
    DicomToolbox.removeDevice("UTS");
  }

  @Test
  public void circleCheckOfTheMessageFlow() throws Exception {
    for (String id : new String[] {"UTA", "UTB", "UTC"}) {
      DicomToolbox.removeDevice(id);
      // Three HL7 devices with no flows between them yet.
      DicomToolbox.addDevice(new IMSession(null, null, null), id, "127.0.0.1", "2575", "H", "T");
    }
    // Setting a flow flag returns "o"; after the next line the N flows run UTA to UTB to UTC.
    assertEquals("o", DicomToolbox.setMessageFlowFlag("N", "UTA", "UTB", true));
    DicomToolbox.setMessageFlowFlag("N", "UTB", "UTC", true);
    // Adding UTC to UTA for type N would close UTA, UTB, UTC, UTA; under type U there are no
    // flows, so no circle.
    assertTrue(DicomToolbox.checkForCircle("UTC", "UTA", "N"));
    assertFalse(DicomToolbox.checkForCircle("UTC", "UTA", "U"));
    try {
      DicomToolbox.setMessageFlowFlag("N", "UTC", "UTA", true);
      fail("circle");
    } catch (IMException e) {
      assertEquals("Circle would be created by turning this flag on", e.getMessage());
    }
    // With ORDER, UTA's only target is UTB, printed with its order event.
    assertEquals("UTB[HL7_ORDER_CREATED]", DicomToolbox.targetList("UTA", DicomToolbox.ORDER).toString());
    try {
      // The form field NUTCXUTA asks for the N flow from UTC to UTA, which with the stored flows
      // closes the circle of three, so the whole table is refused.
      DicomToolbox.processWFTable(DicomToolbox.ORDER, new IMSession(request("NUTCXUTA", "on"), null, null));
      fail("circle of three in the form");
    } catch (IMException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Circle detected."));
    }
    // a stored circle that leaves the new source out
    sql("INSERT INTO MsgFlow (OBJTYPE, SOURCE, TARGET) VALUES ('N', 'UTC', 'UTB')");
    // No stored path leads from UTB back to LOCAL, so the flag is set despite the UTB and UTC
    // circle.
    assertEquals("o", DicomToolbox.setMessageFlowFlag("N", "LOCAL", "UTB", true));
    for (String id : new String[] {"UTA", "UTB", "UTC"}) DicomToolbox.removeDevice(id);
    // With the devices removed their flows go too, and an empty target list prints as "-".
    assertEquals("-", DicomToolbox.targetList("UTA", DicomToolbox.ORDER).toString());
    // Removing an HL7 device also takes it out of the HL7 device config file.
    assertFalse(Helper.readTextFile(IMEnv.getEnv("HL7_DEVICE_CONFIG")).contains("UTA"));
  }

  /** Two HL7 devices that acknowledge and two children that forward: each keeps its own setting. */
  @Test
  public void servicesOfADeviceBesideOthers() throws Exception {
    // Each row gives id, device type, service checkbox name and the value sent for it.
    String[][] devices = { {"UTACK1", "H", "hs_Ackn", "AkSy"}, {"UTACK2", "H", "hs_Ackn", "AkSy"},
                           {"UTFWD1", "C", "ds_AFwd", "on"}, {"UTFWD2", "C", "ds_AFwd", "on"} };
    for (String[] d : devices) {
      DicomToolbox.removeDevice(d[0]);
      DicomToolbox.addDevice(new IMSession(null, null, null), d[0], "127.0.0.1", "104", d[1], "T");
      DicomToolbox.processDeviceServiceCheckboxes(new MultipartRequest(request(d[2], d[3])), d[0]);
    }
    // Removing one acknowledging device must keep the other's line in the HL7 config.
    DicomToolbox.removeDevice("UTACK1");
    // Both results are read before the clean-up and asserted after it, so the devices are removed
    // even when an assertion fails.
    String hl7Cfg = Helper.readTextFile(IMEnv.getEnv("HL7_DEVICE_CONFIG"));
    boolean forwards = DicomToolbox.getServicesFor("UTFWD2").contains("AFwd");
    for (String id : new String[] {"UTACK2", "UTFWD1", "UTFWD2"}) DicomToolbox.removeDevice(id);
    assertTrue(hl7Cfg, hl7Cfg.contains("UTACK2 127.0.0.1 104 S"));
    assertTrue("a child forwards beside another", forwards);
  }

  @Test
  public void coercionSyntax() throws Exception {
    String file = IMEnv.getEnv("TMP") + "/test.map";
    // A valid map: a comment, an assignment with escaped quotes and a + concatenation, a blank
    // line, a delete and an if-then rule.
    Helper.writeTextFile(file, "# rules\n(0008,0080) = \"A \\\"B\\\"\" + (0010,0020)\n\ndelete (0010,1000)\n"
                         + "if (0008,0060) != \"OT\" then (0008,1030) = \"x\"\n");
    assertEquals("", Coercion.checkSyntax(file));
    Helper.writeTextFile(file, "(0008,0080) = \"A\"\n(0008,80) = \"A\"\ndelete\n(0008,0080) = \"A\" \"B\"\nif (0008,0060) then delete (0008,0080)\n");
    String err = Coercion.checkSyntax(file);
    assertEquals(err, 4, err.split("\n").length);
    assertTrue(err, err.startsWith("Line 2: ") && err.contains("Line 3: expected: delete"));
    new File(file).delete();
  }

  @Test
  public void todoBits() throws Exception {
    // The form gets a p_todo field for the set bits, as p_todo_1 and p_todo_16 show, and a label
    // for the HL7 restart.
    String form = DicomToolbox.getTodoConfirmForm(null, DicomToolbox.STORESCPRESTART | DicomToolbox.HL7RESTART
                                                  | DicomToolbox.CHANGECOERCION);
    assertTrue(form.contains("p_todo_1") && form.contains("Restart HL7") && form.contains("p_todo_16"));
    File log = new File(IMEnv.getEnv("VAR") + "/log/restarts.log");
    // Deleting the log first means what is read back comes only from this doTasks call.
    log.delete();
    DicomToolbox.doTasks(new IMSession(null, null, null), DicomToolbox.STORESCPRESTART | DicomToolbox.HL7RESTART
                         | DicomToolbox.CHANGECOERCION);
    String restarts = Helper.readTextFile(log.getPath());
    assertTrue(restarts, restarts.contains("restart dicom") && restarts.contains("restart hl7"));
    try {
      // A code doTasks has no handling for makes it throw a RuntimeException that names the
      // leftover code.
      DicomToolbox.doTasks(new IMSession(null, null, null), DicomToolbox.REPORTWORKFLOWCONFIG);
      fail("unhandled");
    } catch (RuntimeException e) {
      assertEquals("Unhandled todo code(s) :2", e.getMessage());
    }
  }

  @Test
  public void ipMasks() throws Exception {
    assertTrue(new IPMask("192.168.1.*").contains(new IPMask("192.168.1.77")));
    assertTrue(new IPMask("10.0.0.0/8").contains(new IPMask("10.1.2.3")));
    assertTrue(new IPMask("*").contains(new IPMask("8.8.8.8")));
    assertFalse(new IPMask("192.168.1.0/24").contains(new IPMask("192.168.2.1")));
    // An IPv4 address mask never contains the IPv6 loopback.
    assertFalse(new IPMask("127.0.0.1").contains(new IPMask("::1")));
  }
}
