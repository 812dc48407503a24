/*
 * Checks how TabToolbox.ct turns the flag file named by the CT_FLAG_FILE setting into the session
 * variable CT. With the sample site's setting it gives err, and with no setting it gives -0. With
 * a temporary file, each content maps to a prefix plus the number after "-ct-". The test rewrites
 * the setting in IMEnv and puts the saved value back in the finally block.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import java.io.File;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import org.junit.Test;

/**
 * The certificate state of the start page (the start page and the skins: HomeIT).
 */
public class TabToolboxTest {

  @Test
  public void certificateStates() throws Exception {
    // ct is called on a bare session, and each result is read back from the session's
    // sessionVariables.
    IMSession s = new IMSession(null, null, null);
    TabToolbox.ct(s);
    assertEquals("err", s.sessionVariables.getProperty("CT")); // nothing writes the sample site's file
    String site = IMEnv.getEnv("CT_FLAG_FILE");
    // With the setting removed, ct gives -0 rather than err.
    IMEnv.getENV().remove("CT_FLAG_FILE");
    TabToolbox.ct(s);
    assertEquals("-0", s.sessionVariables.getProperty("CT"));
    File f = File.createTempFile("ctflag", null);
    IMEnv.getENV().setProperty("CT_FLAG_FILE", f.getPath());
    try {
      // Each pair is file content, then expected CT. The signed number after "-ct-" gets a prefix
      // by value: ok for -10 and 0, we for -5 and -1, gp for 5, over for 6. A trailing newline is
      // accepted. An empty or non-numeric number, or a missing leading dash, gives err.
      String[][] cases = { { "-ct--10\n", "ok-10" }, { "-ct-0", "ok0" }, { "-ct--5", "we-5" },
        { "-ct--1", "we-1" }, { "-ct-5", "gp5" }, { "-ct-6", "over6" }, { "-ct-", "err" },
        { "-ct-x", "err" }, { "ct-1", "err" } };
      for (String[] c : cases) {
        Helper.writeTextFile(f.getPath(), c[0]);
        TabToolbox.ct(s);
        // The file content is the assertion message, so a failing case names itself.
        assertEquals(c[0], c[1], s.sessionVariables.getProperty("CT"));
      }
      Helper.writeTextFile(f.getPath(), "-ct-1");
      // 73 hours back is just past the 72-hour limit, so content that is otherwise valid now gives
      // err.
      f.setLastModified(System.currentTimeMillis() - 73 * 3600 * 1000L); // older than 72 h
      TabToolbox.ct(s);
      assertEquals("err", s.sessionVariables.getProperty("CT"));
      // A deleted file also gives err, unlike the removed setting above.
      f.delete();
      TabToolbox.ct(s);
      assertEquals("err", s.sessionVariables.getProperty("CT"));
    } finally {
      IMEnv.getENV().setProperty("CT_FLAG_FILE", site);
      f.delete();
    }
  }
}
