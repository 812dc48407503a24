package mellevex.imsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The login of the running web app (jetty serves it during integration-test).
 */
public class LoginIT {

  public static final String BASE = "http://localhost:" + System.getProperty("jetty.port", "8080");

  public static HttpURLConnection request(String path, String post, String cookie) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
    c.setInstanceFollowRedirects(false);
    if (cookie != null) c.setRequestProperty("Cookie", cookie);
    if (post != null) {
      c.setDoOutput(true);
      OutputStream os = c.getOutputStream();
      os.write(post.getBytes(StandardCharsets.UTF_8));
      os.close();
    }
    return c;
  }

  public static String body(HttpURLConnection c) throws Exception {
    InputStream is = c.getInputStream();
    String s = new String(is.readAllBytes(), StandardCharsets.UTF_8);
    is.close();
    return s;
  }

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

    c = request("/index.jsp", null, cookie.split(";")[0]);
    assertEquals(200, c.getResponseCode());
    String page = body(c);
    assertTrue(page.contains("Welcome, admin"));
    assertTrue(page.contains("/cases/index.jsp"));
  }
}
