package mellevex.jsputil;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import org.junit.Test;

/**
 * Start-page preference, certificate state and skins on the sample site.
 */
public class TabToolboxTest {

  @Test
  public void defaultPageFallsBackToWorkList() {
    String u = "test_tabuser";
    String settings = IMEnv.getEnv("USERS_DATA") + "/" + u + "/settings.cfg";
    new File(settings).delete();
    assertEquals("Work List", TabToolbox.getDefaultPage(u));
    assertEquals("/cases/index.jsp", TabToolbox.getDefaultPageURL(u));
    TabToolbox.setDefaultPage(u, "Main");
    assertEquals("Main", IMProperties.readValueFromFile(settings, "default_page"));
    assertEquals("/index.jsp", TabToolbox.getDefaultPageURL(u));
    TabToolbox.setDefaultPage(u, "Scheduling"); // not licensed, so unknown: refused and removed
    assertNull(IMProperties.readValueFromFile(settings, "default_page"));
    IMProperties.setValueInFile(settings, "default_page", "Nowhere");
    assertEquals("Work List", TabToolbox.getDefaultPage(u));
  }

  @Test
  public void certificateStates() throws Exception {
    IMSession s = new IMSession(null, null, null);
    TabToolbox.ct(s);
    assertEquals("err", s.sessionVariables.getProperty("CT")); // nothing writes the sample site's file
    String site = IMEnv.getEnv("CT_FLAG_FILE");
    IMEnv.getENV().remove("CT_FLAG_FILE");
    TabToolbox.ct(s);
    assertEquals("-0", s.sessionVariables.getProperty("CT"));
    File f = File.createTempFile("ctflag", null);
    IMEnv.getENV().setProperty("CT_FLAG_FILE", f.getPath());
    try {
      String[][] cases = { { "-ct--10\n", "ok-10" }, { "-ct-0", "ok0" }, { "-ct--5", "we-5" },
        { "-ct--1", "we-1" }, { "-ct-5", "gp5" }, { "-ct-6", "over6" }, { "-ct-", "err" },
        { "-ct-x", "err" }, { "ct-1", "err" } };
      for (String[] c : cases) {
        Helper.writeTextFile(f.getPath(), c[0]);
        TabToolbox.ct(s);
        assertEquals(c[0], c[1], s.sessionVariables.getProperty("CT"));
      }
      Helper.writeTextFile(f.getPath(), "-ct-1");
      f.setLastModified(System.currentTimeMillis() - 73 * 3600 * 1000L); // older than 72 h
      TabToolbox.ct(s);
      assertEquals("err", s.sessionVariables.getProperty("CT"));
      f.delete();
      TabToolbox.ct(s);
      assertEquals("err", s.sessionVariables.getProperty("CT"));
    } finally {
      IMEnv.getENV().setProperty("CT_FLAG_FILE", site);
      f.delete();
    }
  }

  @Test
  public void skinStylesheetsComeAfterDefault() {
    assertTrue(Arrays.asList(StyleToolbox.getAllSkins()).contains("Dark"));
    assertFalse(Arrays.asList(StyleToolbox.getAllSkins()).contains("Default"));
    StyleToolbox.setSkinName(null, "Dark");
    try {
      assertEquals("Dark", StyleToolbox.getSkinName(null));
      String part = StyleToolbox.getStylePart(null, "main");
      int dark = part.indexOf("HREF=\"/main/Stylesheets/Dark/main.css\"");
      assertTrue(dark > part.indexOf("HREF=\"/main/Stylesheets/Default/main.css\""));
    } finally {
      StyleToolbox.setSkinName(null, "");
    }
    assertNull(StyleToolbox.getSkinName(null));
    assertFalse(StyleToolbox.getStylePart(null, "main").contains("Dark"));
  }
}
