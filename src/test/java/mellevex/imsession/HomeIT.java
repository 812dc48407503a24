package mellevex.imsession;

import static mellevex.imsession.LoginIT.body;
import static mellevex.imsession.LoginIT.request;
import static org.junit.Assert.*;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * The start page, the preferences, the acknowledgement and the message admin page (as admin).
 */
public class HomeIT {

  /** the cookie and the Location of a login as admin */
  static String[] login() throws Exception {
    HttpURLConnection c = request("/main/login.jsp", "reg_user=admin&reg_passwd=admin", null);
    assertEquals(302, c.getResponseCode());
    return new String[] { c.getHeaderField("Set-Cookie").split(";")[0], c.getHeaderField("Location") };
  }

  static String page(String path, String post, String cookie) throws Exception {
    HttpURLConnection c = request(path, post, cookie);
    assertEquals(path, 200, c.getResponseCode());
    return body(c);
  }

  @Test
  public void preferencesChooseStartPageAndSkin() throws Exception {
    String cookie = login()[0];
    String pref = page("/pref/userinfo.jsp", null, cookie);
    assertTrue(pref.contains("<OPTION>Main</OPTION>") && pref.contains("<OPTION>Dark</OPTION>"));
    page("/pref/userinfo.jsp", "cSave=1&cDefaultPage=Main&cSkin=Dark", cookie);
    try {
      assertTrue(login()[1].endsWith(":" + LoginIT.BASE.split(":")[2] + "/index.jsp"));
      assertTrue(page("/index.jsp", null, cookie).contains("/main/Stylesheets/Dark/main.css"));
      page("/pref/userinfo.jsp", "cSave=1&cDefaultPage=Info&cSkin=Dark", cookie);
      assertTrue(login()[1].endsWith("/info/contact_us.jsp"));
    } finally {
      page("/pref/userinfo.jsp", "cSave=1&cDefaultPage=&cSkin=", cookie);
    }
    assertTrue(login()[1].endsWith("/cases/index.jsp"));
    assertFalse(page("/index.jsp", null, cookie).contains("Dark"));
  }

  @Test
  public void messagesAreMadeShownAcknowledgedAndRemoved() throws Exception {
    String cookie = login()[0];
    String home = page("/index.jsp", null, cookie);
    assertTrue(home.contains("src=\"/cases/imPopup.js\""));
    assertTrue(home.contains("<TD CLASS=tabsel><A HREF=\"/index.jsp\">Main</A></TD>"));
    assertTrue(home.contains("Certificate state: <SPAN CLASS=ct>err</SPAN>"));
    String adm = "/imadmin/messages.jsp";
    assertTrue(page(adm + "?cOp=new", null, cookie).contains("<option value=\"Admin\""));
    String list = page(adm, "cOp=save&cNew=true&shouldReset=true&creator=admin&messagename=itmsg"
      + "&lifetime=2&timeMultiplier=60&content=Hello+IT", cookie);
    assertTrue(list.contains("<TD>itmsg</TD><TD>admin</TD>"));
    assertTrue(page(adm, "cOp=save&cNew=true&messagename=itmsg&content=x", cookie).contains("exists already"));
    assertTrue(page(adm + "?cOp=edit&cMessage=itmsg", null, cookie).contains("cellspacing=0 cellpadding=0><tr><td>Users:"));
    assertTrue(page(adm + "?cOp=view&cMessage=itmsg", null, cookie).contains("2 Hours from"));
    home = page("/index.jsp", null, cookie);
    assertTrue(home.contains("Hello IT") && home.contains("/main/acknowledge.jsp?cMessage=itmsg"));
    assertTrue(page("/main/acknowledge.jsp?cMessage=itmsg", null, cookie).contains("location.replace(back)"));
    assertFalse(page("/index.jsp", null, cookie).contains("Hello IT"));
    assertTrue(page(adm, "cOp=rename&cMessage=itmsg&cNewName=a/b", cookie).contains("Invalid or used name"));
    list = page(adm, "cOp=rename&cMessage=itmsg&cNewName=itmsg2", cookie);
    assertTrue(list.contains("<TD>itmsg2</TD>") && !list.contains("<TD>itmsg</TD>"));
    assertTrue(page(adm + "?cOp=view&cMessage=itmsg2", null, cookie).contains("<b>admin</b>: "));
    assertFalse(page(adm, "cOp=delete&cMessage=itmsg2", cookie).contains("itmsg2"));
  }
}
