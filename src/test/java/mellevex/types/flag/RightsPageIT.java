package mellevex.types.flag;

import static mellevex.imsession.LoginIT.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import mellevex.imsession.IMEnv;

import org.junit.Test;

/**
 * The user rights page of the running web app (jetty serves it during integration-test).
 */
public class RightsPageIT {

  static void sql(String query, String id) throws Exception {
    PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
    ps.setString(1, id);
    ps.executeUpdate();
    ps.close();
  }

  @Test
  public void adminChangesTheRightsOfAUser() throws Exception {
    String access = IMEnv.getEnv("ACCESSTBL");
    sql("DELETE FROM " + access + " WHERE ID=?", "rightsit");
    sql("INSERT INTO " + access + " (ID, RIGHTS) VALUES (?, 'E')", "rightsit");
    try {
      HttpURLConnection c = request("/main/login.jsp", "reg_user=admin&reg_passwd=admin&reg_dest=", null);
      assertEquals(302, c.getResponseCode());
      String cookie = c.getHeaderField("Set-Cookie").split(";")[0];

      c = request("/imadmin/users.jsp?cUser=rightsit", null, cookie);
      assertEquals(200, c.getResponseCode());
      String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(page.contains("NAME=\"rights_E\" ID=\"rights_E\" VALUE=\"E\" CHECKED"));

      // R is forced off without the licence
      c = request("/imadmin/users.jsp", "cUser=rightsit&cSave=Save&rights_A=A&rights_O=O&rights_P=P&rights_R=R", cookie);
      assertEquals(200, c.getResponseCode());
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM " + access + " WHERE ID=?");
      ps.setString(1, "rightsit");
      ResultSet rs = ps.executeQuery();
      assertTrue(rs.next());
      assertEquals("AOP", rs.getString(1));
      ps.close();
    } finally {
      sql("DELETE FROM " + access + " WHERE ID=?", "rightsit");
    }
  }
}
