package mellevex.types.flag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mellevex.imsession.IMSession;

import org.junit.Test;

public class IMTypeurTest {

  /**
   * A tag ends at its first '>', so attribute values must not contain one.
   */
  static final Pattern INPUT = Pattern.compile("<INPUT[^>]*>");

  /** A logged-in session on the page url whose user holds rights. */
  static IMSession session(final String url, String rights) {
    IMSession s = new IMSession(null, null, null) {
      public String getDescribingURLString() {
        return url;
      }
    };
    s.regRights = rights;
    return s;
  }

  /** What a browser posts for the fields: the enabled checked boxes and the hidden fields. */
  static Properties posted(String html) {
    Properties p = new Properties();
    Matcher m = INPUT.matcher(html);
    while (m.find()) {
      String tag = m.group();
      // Browsers never post disabled controls. Hidden fields are always posted; boxes only when
      // checked.
      if (tag.contains("HIDDEN") || (tag.contains(" CHECKED") && !tag.contains(" DISABLED"))) {
        p.setProperty(attr(tag, "NAME"), attr(tag, "VALUE"));
      }
    }
    return p;
  }

  static String attr(String tag, String name) {
    // Matches only upper-case, double-quoted attributes, as the generated HTML writes them.
    Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(tag);
    return m.find() ? m.group(1) : null;
  }

  /** The INPUT tag of a right, or null. */
  static String box(String html, String right) {
    Matcher m = INPUT.matcher(html);
    while (m.find()) {
      if (("rights_" + right).equals(attr(m.group(), "NAME"))) return m.group();
    }
    return null;
  }

  @Test
  public void licenceRightsAreForcedOffWithoutTheLicence() {
    for (String r : new String[] { "R", "T", "o", "p", "d", "s", "b", "c", "x", "l", "e", "v", "r", "i" }) {
      // A null licence forces all these off.
      assertEquals(r, IMTypeur.FORCEDOFF, IMTypeur.getRightForcedState(null, r));
    }
    // Set Status needs licence 0x200 to be absent; the other rights are free
    assertEquals(IMTypeur.NONFORCED, IMTypeur.getRightForcedState(null, "G"));
    assertEquals(IMTypeur.NONFORCED, IMTypeur.getRightForcedState(null, "H"));
    assertEquals(IMTypeur.NONFORCED, IMTypeur.getRightForcedState(null, "A"));
    // ordered, without duplicates, unknown letters and forced-off rights
    assertEquals("gAOG@", IMTypeur.applyForcedRights("RGAOgXL@oA"));
    assertEquals("Admin\nSupport", new IMTypeur().displayLongText("AZ@"));
  }

  @Test
  public void siteConfigForcesRightsButNotAgainstTheLicence() throws Exception {
    File cfg = new File(IMTypeur.RIGHTSFORCECFG1);
    // C is forced on, D off, R stays off against the licence, and E's empty value forces nothing.
    Files.write(cfg.toPath(), "C=on\nD=off\nR=on\nE=\n".getBytes());
    try {
      assertEquals("AEC", IMTypeur.applyForcedRights("DAE"));
      assertEquals(IMTypeur.FORCEDOFF, IMTypeur.getRightForcedState(null, "R"));
      String html = new IMTypeur().input("rights", "DAE", false, session("/imadmin/users.jsp", "A"), null);
      assertTrue(box(html, "C").contains(" CHECKED DISABLED"));
      assertFalse(box(html, "D").contains("CHECKED"));
      assertEquals("AEC", IMTypeur.applyForcedRights(new IMTypeur().convertInput(posted(html))));
    } finally {
      cfg.delete();
    }
    // The config is read on each call: once the file is gone, DAE is only reordered.
    assertEquals("ADE", IMTypeur.applyForcedRights("DAE"));
  }

  @Test
  public void postedBoxesGiveTheRightsBack() throws Exception {
    IMTypeur ur = new IMTypeur();
    String html = ur.input("rights", "AOPHG@Ro", false, session("/imadmin/users.jsp?cUser=x", "A"), null);
    assertTrue(box(html, "R").contains(" DISABLED"));
    assertFalse(box(html, "R").contains("CHECKED"));
    // P hangs under O, so unchecking O drops P.
    assertTrue(box(html, "P").contains("data-parent=\"rights_O\""));
    // Support is not offered to an admin without it, but a user's Support right is kept
    assertTrue(box(html, "@").contains("HIDDEN"));
    assertEquals("AOGPH@", IMTypeur.applyForcedRights(ur.convertInput(posted(html))));
    // a right whose parent is off is dropped; a user's group right g leaves no other (no g box for a group)
    String[][] cases = { { "/imadmin/users.jsp", "AP", "A" }, { "/imadmin/users.jsp", "gAE", "g" }, { "/imadmin/chgroup.jsp?cGroup=x", "gAE", "AE" } };
    for (String[] c : cases) {
      html = ur.input("rights", c[1], false, session(c[0], "A@"), null);
      assertEquals(c[0] + " " + c[1], c[2], IMTypeur.applyForcedRights(ur.convertInput(posted(html))));
    }
    // html here is the last case's page. A session holding @ is offered @ as a real box.
    assertTrue(box(html, "@").contains("CHECKBOX"));
  }
}
