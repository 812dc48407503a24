/*
 * Walks the login of the running web app. An anonymous start page redirects to login, and a wrong
 * password stays on the login page with its message. The right password redirects to /index.jsp
 * with a session cookie that then opens the welcome page.
 */
package mellevex.imsession;

import static mellevex.imsession.SampleSite.body;
import static mellevex.imsession.SampleSite.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * The login of the running web app (jetty serves it during integration-test).
 */
public class LoginIT {

  @Test
  public void loginLandsOnTheStartPage() throws Exception {
    HttpURLConnection c = request("/index.jsp", null, null);
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location").contains("/main/login.jsp?reg_dest="));

    c = request("/main/login.jsp", "reg_user=admin&reg_passwd=wrong&reg_dest=", null);
    assertEquals(200, c.getResponseCode());
    assertTrue(body(c).contains("Wrong user name or password."));

    c = request("/main/login.jsp", "reg_user=admin&reg_passwd=admin&reg_dest=", null);
    assertEquals(302, c.getResponseCode());
    assertTrue(c.getHeaderField("Location").endsWith("/index.jsp"));
    String cookie = c.getHeaderField("Set-Cookie");
    assertNotNull(cookie);

    // Only the name=value part before the first ; of Set-Cookie is sent back.
    c = request("/index.jsp", null, cookie.split(";")[0]);
    assertEquals(200, c.getResponseCode());
    String page = body(c);
    assertTrue(page.contains("Welcome, admin"));
    assertTrue(page.contains("/cases/index.jsp"));
  }
}
