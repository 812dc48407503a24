package mellevex.actions;

import static mellevex.actions.DcActionsTest.sql;
import static mellevex.actions.DcActionsTest.study;
import static mellevex.jsputil.DicomDirIT.login;
import static mellevex.jsputil.DicomDirIT.page;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The actions page (/cases/actions.jsp) as admin: the actions it offers, an action's parameter
 * form, and a run on the studies chosen.
 */
public class ActionsIT {

  @Test
  public void theActionsPageRunsAnActionOnTheChosenStudies() throws Exception {
    String s = "2.25.8810.1", url = "/cases/actions.jsp", cookie = login();
    study(s);
    String p = page(url, null, cookie);
    for (String a : new String[] { "Delete", "PrintRep", "Forward", "Retrieve", "Compress", "Copy" }) assertTrue(a, p.contains("<OPTION>" + a + "</OPTION>"));
    assertFalse(p.contains("Notify"));
    assertTrue(page(url, "cAction=PrintRep&cPrinter=pr1", cookie).contains("name=cPrinter size=36 value=\"pr1\""));
    assertTrue(page(url, "cAction=Delete&cRun=Run&cGr=", cookie).contains("No study to run Delete on."));
    p = page(url, "cAction=Delete&cRun=Run&cGr=" + s + "&cGr=2.25.8810.none", cookie);
    assertTrue(p, p.contains("Delete " + s + ": deleted") && p.contains("Delete 2.25.8810.none: not deleted"));
    assertNull(sql("SELECT STYIUID FROM Dcstudy WHERE STYIUID=?", s));
  }
}
