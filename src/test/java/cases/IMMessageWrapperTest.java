/*
 * Runs the repository warning command with a repository name and a state, then checks which of the
 * five <state>_testrepo messages exist afterwards and what their acknowledgements hold. The first
 * test shows states replacing one another: FULL removes WARN and NONE removes FULL, COMPLETE
 * removes MISSING, but MISSING leaves FULL standing. The second test shows how a repeated run
 * treats acknowledgements older or younger than a state's repeat interval. The @After method
 * deletes every message kind, so each test starts without leftovers.
 */
package cases;

import static org.junit.Assert.*;

import java.util.Arrays;

import mellevex.util.IMMessage;
import mellevex.util.IMProperties;

import org.junit.After;
import org.junit.Test;

/**
 * The repository warnings: messages <stat>_<repository>.
 */
public class IMMessageWrapperTest {

  static final String R = "testrepo";
  /**
   * One day in milliseconds, so that a number of days can be subtracted from
   * System.currentTimeMillis().
   */
  static final long DAY = 24 * 3600 * 1000L;

  static int run(String... args) {
    return new IMMessageWrapper().run(args);
  }

  static boolean exists(String stat) {
    return IMMessage.exists(stat + "_" + R);
  }

  @After
  public void clean() {
    // Deletes all five kinds, even ones a test never made, so a failed assertion leaves nothing
    // for the next test.
    for (String s : new String[] { "MISSING", "INCOMPLETE", "FULL", "WARN", "REMIND" }) IMMessage.delete(s + "_" + R);
  }

  @Test
  public void statesReplaceTheirSiblings() {
    assertEquals(2, run(R)); // usage error
    assertEquals(0, run(R, "WARN"));
    IMMessage m = new IMMessage("WARN_" + R);
    assertEquals("RepositoryHandler", m.getCreator());
    assertEquals(525600, m.getLifetime());
    assertEquals(Arrays.asList("Admin", "Support", "support"), m.getGroups());
    assertTrue(m.getContent().contains("\"" + R + "\" is in the \"WARN\" state"));
    assertEquals(0, run(R, "FULL"));
    assertFalse(exists("WARN"));
    assertEquals(0, run(R, "MISSING")); // the other group leaves FULL alone
    assertTrue(exists("FULL") && exists("MISSING"));
    assertEquals(0, run(R, "NONE"));
    assertFalse(exists("FULL"));
    assertEquals(0, run(R, "COMPLETE"));
    assertFalse(exists("MISSING"));
  }

  @Test
  public void repeatsClearAcknowledgementsOlderThanTheInterval() {
    long now = System.currentTimeMillis();
    String[][] intervals = { { "INCOMPLETE", "1" }, { "WARN", "7" }, { "REMIND", "4" } };
    for (String[] si : intervals) {
      long days = Long.parseLong(si[1]);
      run(R, si[0]);
      // The acknowledgement file sits beside the message in MESSAGEDIR and is named after the
      // message plus ".ack".
      String ack = IMMessage.MESSAGEDIR + "/" + si[0] + "_" + R + ".ack";
      // Example for WARN: notified_old lies 7 days and one minute in the past, just beyond the
      // interval, so the second run must clear it, while notified_new lies one minute inside the
      // interval and must stay.
      IMProperties.setValueInFile(ack, "notified_old", "" + (now - days * DAY - 60000));
      IMProperties.setValueInFile(ack, "notified_new", "" + (now - days * DAY + 60000));
      run(R, si[0]);
      IMMessage m = new IMMessage(si[0] + "_" + R);
      assertNull(si[0], m.whenNotified("old"));
      assertNotNull(si[0], m.whenNotified("new"));
    }
    // FULL and MISSING are made anew on every run, without acknowledgements
    for (String s : new String[] { "FULL", "MISSING" }) {
      run(R, s);
      IMMessage.doAcknowledge(s + "_" + R, "u");
      run(R, s);
      // An acknowledgement written between two runs is gone after the second run.
      assertNull(new IMMessage(s + "_" + R).whenNotified("u"));
    }
  }
}
