/*
 * Drives the actions page over HTTP as the admin user on two registered studies. It checks the six
 * actions offered in the selector and that Notify is not among them, that the parameter form
 * echoes a submitted value, and the message for an empty study list. It then runs Delete on three
 * studies while a lock file held by another user guards the second: only the first study is
 * removed from the three tables and from the DATA repository. A lock naming the admin user does
 * not stop the second study's deletion.
 */
package mellevex.actions;

import static mellevex.imsession.SampleSite.login;
import static mellevex.imsession.SampleSite.page;
import static mellevex.imsession.SampleSite.sql;
import static mellevex.imsession.SampleSite.study;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;

import org.junit.Test;

/**
 * The actions page (/cases/actions.jsp) as admin: the actions it offers, an action's parameter
 * form, and a run on the studies chosen (2.25.8810.1 and .2 of SampleSite.study).
 */
public class ActionsIT {

  @Test
  public void theActionsPageRunsAnActionOnTheChosenStudies() throws Exception {
    String s = "2.25.8810.1", s2 = "2.25.8810.2", url = "/cases/actions.jsp", cookie = login("admin", "admin");
    study(s);
    study(s2);
    String p = page(url, null, cookie);
    // Each action must appear as its own option element of the action selector.
    for (String a : new String[] { "Delete", "PrintRep", "Forward", "Retrieve", "Compress", "Copy" }) assertTrue(a, p.contains("<OPTION>" + a + "</OPTION>"));
    assertFalse(p.contains("Notify"));
    // Asking for PrintRep without cRun only shows the parameter form, which must carry the printer
    // name back in its input field.
    assertTrue(page(url, "cAction=PrintRep&cPrinter=pr1", cookie).contains("name=cPrinter size=36 value=\"pr1\""));
    assertTrue(page(url, "cAction=Delete&cRun=Run&cGr=", cookie).contains("No study to run Delete on."));
    String lock = IMEnv.getEnv("VAR") + "/studylocks/" + s2 + ".lock";
    // A lock file under studylocks holding a user name other than admin keeps s2 from being
    // deleted.
    Helper.writeTextFile(lock, "ann");
    // cGr repeats once per chosen study; the third UID has never been registered.
    p = page(url, "cAction=Delete&cRun=Run&cGr=" + s + "&cGr=" + s2 + "&cGr=2.25.8810.none", cookie);
    assertTrue(p, p.contains("Delete " + s + ": deleted") && p.contains("Delete " + s2 + ": not deleted")
               && p.contains("Delete 2.25.8810.none: not deleted"));
    // Counts s's rows in Dcstudy, Dcobject and Dcreport in one query; "0 0 0" means the delete
    // cleared all three tables.
    assertEquals("0 0 0", sql("SELECT concat_ws(' ',(SELECT count(*) FROM Dcstudy WHERE STYIUID=?),"
      + "(SELECT count(*) FROM Dcobject WHERE STYIUID=?),(SELECT count(*) FROM Dcreport WHERE STYIUID=?))", s, s, s));
    assertFalse(new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, s)).exists());
    Helper.writeTextFile(lock, "admin"); // one's own lock does not keep the study
    assertTrue(page(url, "cAction=Delete&cRun=Run&cGr=" + s2, cookie).contains("Delete " + s2 + ": deleted"));
    Helper.writeTextFile(lock, null);
  }
}
