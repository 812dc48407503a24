package mellevex.http.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMSession;
import mellevex.jsputil.TabToolbox;

import org.junit.Test;

public class TabBeanTest {

  @Test
  public void licenceIsRefusedUnlessTheSessionHoldsIt() throws Exception {
    assertFalse(TabBean.hasLicense(0x20));
    assertNull(TabToolbox.STARTPAGESMAP.get("Scheduling"));
    assertEquals("/index.jsp", TabToolbox.STARTPAGESMAP.get("Main"));

    IMSession s = new IMSession(null, null, null);
    TabBean.checkLicense(s, false);
    assertEquals("0", s.sessionVariables.getProperty("CTFlags"));
    assertFalse(TabToolbox.hasLicense(s, 128));
    // flags that a session already holds are kept
    s.sessionVariables.setProperty("CTFlags", "128");
    assertTrue(TabToolbox.hasLicense(s, 128));
    TabBean.checkLicense(s, true);
    assertFalse(TabToolbox.hasLicense(s, 128));
  }
}
