package mellevex.types.flag;

import static mellevex.imsession.SampleSite.login;
import static mellevex.imsession.SampleSite.page;
import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The user rights page of the running web app (jetty serves it during integration-test).
 */
public class RightsPageIT {

  @Test
  public void adminChangesTheRightsOfAUser() throws Exception {
    // Deleted first so a row left by an aborted run cannot break the insert.
    sql("DELETE FROM Access WHERE ID=?", "rightsit");
    sql("INSERT INTO Access (ID, RIGHTS) VALUES (?, 'E')", "rightsit");
    try {
      String cookie = login("admin", "admin");
      assertTrue(page("/imadmin/users.jsp?cUser=rightsit", null, cookie).contains("NAME=\"rights_E\" ID=\"rights_E\" VALUE=\"E\" CHECKED"));
      // R is forced off without the licence
      page("/imadmin/users.jsp", "cUser=rightsit&cSave=Save&rights_A=A&rights_O=O&rights_P=P&rights_R=R", cookie);
      assertEquals("AOP", sql("SELECT RIGHTS FROM Access WHERE ID=?", "rightsit"));
    } finally {
      sql("DELETE FROM Access WHERE ID=?", "rightsit");
    }
  }
}
