/*
 * Checks IMEnv on the sample site: environment values from setenv with ldap.cfg overriding them,
 * and config files reread when they change and layered over defaults. It also checks that
 * connections stay usable after earlier ones are closed, and how messages are looked up.
 */
package mellevex.imsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * IMEnv on the sample site (target/site) and the local MariaDB.
 */
public class IMEnvTest {

  static void write(String file, String text) throws Exception {
    FileWriter fw = new FileWriter(file);
    fw.write(text);
    fw.close();
  }

  @Test
  public void envComesFromSetenvAndLdapCfgOverrides() throws Exception {
    assertEquals("Dcstudy", IMEnv.getEnv("STUDYTBL"));
    String ldap = IMEnv.getEnv("CONF") + "/ldap.cfg";
    // Only the keys ldap.cfg names change; OBJECTTBL keeps its setenv value.
    write(ldap, "STUDYTBL=Other\n");
    try {
      IMEnv.readENV();
      assertEquals("Other", IMEnv.getEnv("STUDYTBL"));
      assertEquals("Dcobject", IMEnv.getEnv("OBJECTTBL"));
    } finally {
      new File(ldap).delete();
      // readENV runs again after the file is removed, so later tests see the setenv values.
      IMEnv.readENV();
    }
    assertEquals("Dcstudy", IMEnv.getEnv("STUDYTBL"));
  }

  @Test
  public void configFileIsReadAgainWhenChanged() throws Exception {
    String cfg = IMEnv.getEnv("TMP") + "/test.cfg";
    new File(cfg).getParentFile().mkdirs();
    write(cfg, "Color=red\n");
    assertEquals("red", IMEnv.getConfigProperty(cfg, "Color"));
    write(cfg, "Color=green\nSize=2\n");
    // The second read sees the rewritten file, so the first value is not kept.
    assertEquals("green", IMEnv.getConfigProperty(cfg, "Color"));
    assertEquals("none", IMEnv.getConfigProperty(cfg, "Shape", "none"));
    // the first file overrides the second, which holds the defaults
    String def = IMEnv.getEnv("TMP") + "/test-default.cfg";
    write(def, "Color=blue\nShape=round\n");
    assertEquals("green", IMEnv.getConfigProperty(new String[] { cfg, def }, "Color"));
    assertEquals("round", IMEnv.getConfigProperty(new String[] { cfg, def }, "Shape"));
  }

  @Test
  public void droppedConnectionIsReplaced() throws Exception {
    // Runs twice the connection count, closing each connection after use, so connections handed
    // out again must still be usable.
    for (int i = 0; i < 2 * IMEnv.getConnectionCount(); i++) {
      Connection c = IMEnv.getDB();
      assertFalse(c.isClosed());
      ResultSet rs = c.createStatement().executeQuery("select 1");
      rs.next();
      assertEquals(1, rs.getInt(1));
      c.close();
    }
  }

  @Test
  public void localMessageFallsBackToTheKey() {
    assertEquals("Wrong user name or password.", IMEnv.getLocalMessage("LoginFailed"));
    // A key without a message comes back as it is.
    assertEquals("No.Such.Message", IMEnv.getLocalMessage("No.Such.Message"));
  }
}
