/*
 * Checks the STAT status type: the type registry returns IMTypeSTAT for STAT and shows 80 as its
 * label, and its input lists only the statuses the user's rights allow, as read from
 * inputSTAT.conf in the CONF directory.
 */
package mellevex.types.enumeration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;

import org.junit.Test;

public class IMTypeSTATTest {

  /**
   * Only regRights is set. The three constructor arguments stay null for these calls.
   */
  static IMSession session(String rights) {
    IMSession s = new IMSession(null, null, null);
    s.regRights = rights;
    return s;
  }

  @Test
  public void statusIsShownAsItsLabel() throws Exception {
    IMType stat = IMType.getTypeForColid("STAT");
    assertTrue(stat instanceof IMTypeSTAT);
    assertEquals("Approved", stat.displayFieldText("80", "STAT", null, null));
    assertEquals("Approved", stat.displayField("80", "STAT", null, null, session("A")));
  }

  @Test
  public void inputOffersStatusesUpToTheUsersMaximum() throws Exception {
    File conf = new File(IMEnv.getEnv("CONF") + "/inputSTAT.conf");
    FileWriter fw = new FileWriter(conf);
    // A T user is offered statuses up to 60: 20 and 60 appear, and 80 and 0 do not.
    fw.write("rights_T=60\n");
    fw.close();
    try {
      IMTypeSTAT stat = new IMTypeSTAT();
      String html = stat.inputField("STAT", "20", new Properties(), null, false, session("T"));
      // The current value is carried under qo_STAT as well as selected in the list.
      assertTrue(html.contains("name='qo_STAT' value='20'"));
      assertTrue(html.contains("value='20' SELECTED"));
      assertTrue(html.contains("value='60'"));
      assertFalse(html.contains("value='80'"));
      assertFalse(html.contains("value='0'"));
      // a user without registered rights sees the status as text
      html = stat.inputField("STAT", "20", new Properties(), null, false, session(null));
      // With null rights, the output ends in the plain label instead of a list.
      assertTrue(html, html.endsWith("'>\n" + stat.displayFieldText("20", null, null, null)));
      // an administrator may go up to 100, but offers no negative status for a positive one
      html = stat.inputField("STAT", "20", new Properties(), null, false, session("A"));
      assertTrue(html.contains("value='100'"));
      assertFalse(html.contains("value='-5'"));
      // a case with a report above 20 is shown, not edited
      Properties props = new Properties();
      props.setProperty("HasReport", "true");
      // With HasReport true and a status of 80, even an administrator gets the label text only.
      assertEquals("Approved", stat.inputField("STAT", "80", props, null, false, session("A")));
    } finally {
      // The file is deleted in finally so no rights_T entry is left for later runs.
      conf.delete();
    }
  }
}
