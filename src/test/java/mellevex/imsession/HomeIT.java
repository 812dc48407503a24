/*
 * Logs in as admin against the running web app to check the preference page and the message admin
 * page. The first test saves start page and skin choices and follows where a fresh login then
 * lands, putting back the GUI config and admin's settings afterwards. The second makes a message,
 * shows and acknowledges it on the start page, then renames and deletes it.
 */
package mellevex.imsession;

import static mellevex.imsession.SampleSite.BASE;
import static mellevex.imsession.SampleSite.keep;
import static mellevex.imsession.SampleSite.login;
import static mellevex.imsession.SampleSite.page;
import static mellevex.imsession.SampleSite.request;
import static mellevex.imsession.SampleSite.restore;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

/**
 * The start page, the preferences, the acknowledgement and the message admin page (as admin).
 */
public class HomeIT {

  /** Where a login as admin lands. */
  static String start() throws Exception {
    // The redirect is not followed, so the Location header is where this login would land; no
    // cookie is needed because each call logs in anew.
    return request("/main/login.jsp", "reg_user=admin&reg_passwd=admin", null).getHeaderField("Location");
  }

  @Test
  public void preferencesChooseStartPageAndSkin() throws Exception {
    Map<String, String> prefs = keep(IMEnv.GUI_CONF, IMEnv.getEnv("USERS_DATA") + "/admin/settings.cfg");
    String cookie = login("admin", "admin");
    try {
      String pref = page("/pref/userinfo.jsp", null, cookie);
      assertTrue(pref.contains("<OPTION>Main</OPTION>") && pref.contains("<OPTION>Dark</OPTION>"));
      assertFalse(pref.contains("<OPTION>Scheduling</OPTION>") || pref.contains("<OPTION>Default</OPTION>")); // not licensed; no skin
      page("/pref/userinfo.jsp", "cSave=1&cDefaultPage=Main&cSkin=Dark", cookie);
      assertTrue(start().endsWith(BASE + "/index.jsp"));
      String home = page("/index.jsp", null, cookie);
      // The Dark sheet comes after Default, so its rules win where both apply.
      assertTrue(home.indexOf("/main/Stylesheets/Default/main.css") < home.indexOf("/main/Stylesheets/Dark/main.css"));
      page("/pref/userinfo.jsp", "cSave=1&cDefaultPage=Scheduling&cSkin=Dark", cookie);
      assertTrue(start().endsWith("/cases/index.jsp")); // refused, and Main is dropped
      page("/pref/userinfo.jsp", "cSave=1&cDefaultPage=Info&cSkin=Dark", cookie);
      assertTrue(start().endsWith("/info/contact_us.jsp"));
      // Empty choices return to the default start page and no skin.
      page("/pref/userinfo.jsp", "cSave=1&cDefaultPage=&cSkin=", cookie);
      assertTrue(start().endsWith("/cases/index.jsp"));
      assertFalse(page("/index.jsp", null, cookie).contains("Dark"));
    } finally {
      restore(prefs);
    }
  }

  @Test
  public void messagesAreMadeShownAcknowledgedAndRemoved() throws Exception {
    String cookie = login("admin", "admin");
    String home = page("/index.jsp", null, cookie);
    assertTrue(home.contains("src=\"/cases/imPopup.js\""));
    assertTrue(home.contains("<TD CLASS=tabsel><A HREF=\"/index.jsp\">Main</A></TD>"));
    // The sample site's certificate state shows as err.
    assertTrue(home.contains("Certificate state: <SPAN CLASS=ct>err</SPAN>"));
    String adm = "/imadmin/messages.jsp";
    assertTrue(page(adm + "?cOp=new", null, cookie).contains("<option value=\"Admin\""));
    // Lifetime 2 with timeMultiplier 60 is shown as 2 Hours when the message is viewed.
    String list = page(adm, "cOp=save&cNew=true&shouldReset=true&creator=admin&messagename=itmsg"
      + "&lifetime=2&timeMultiplier=60&content=Hello+IT", cookie);
    assertTrue(list.contains("<TD>itmsg</TD><TD>admin</TD>"));
    // A second new message under the same name is refused.
    assertTrue(page(adm, "cOp=save&cNew=true&messagename=itmsg&content=x", cookie).contains("exists already"));
    assertTrue(page(adm + "?cOp=edit&cMessage=itmsg", null, cookie).contains("cellspacing=0 cellpadding=0><tr><td>Users:"));
    assertTrue(page(adm + "?cOp=view&cMessage=itmsg", null, cookie).contains("2 Hours from"));
    home = page("/index.jsp", null, cookie);
    assertTrue(home.contains("Hello IT") && home.contains("/main/acknowledge.jsp?cMessage=itmsg"));
    assertTrue(page("/main/acknowledge.jsp?cMessage=itmsg", null, cookie).contains("location.replace(back)"));
    // Once acknowledged, the message no longer shows for admin.
    assertFalse(page("/index.jsp", null, cookie).contains("Hello IT"));
    // A name with a slash is refused.
    assertTrue(page(adm, "cOp=rename&cMessage=itmsg&cNewName=a/b", cookie).contains("Invalid or used name"));
    list = page(adm, "cOp=rename&cMessage=itmsg&cNewName=itmsg2", cookie);
    assertTrue(list.contains("<TD>itmsg2</TD>") && !list.contains("<TD>itmsg</TD>"));
    assertTrue(page(adm + "?cOp=view&cMessage=itmsg2", null, cookie).contains("<b>admin</b>: "));
    assertFalse(page(adm, "cOp=delete&cMessage=itmsg2", cookie).contains("itmsg2"));
  }
}
