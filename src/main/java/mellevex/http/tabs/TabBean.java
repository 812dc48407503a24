package mellevex.http.tabs;

import java.io.IOException;
import java.io.PrintWriter;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StyleToolbox;
import mellevex.jsputil.TabToolbox;
import mellevex.license.LicenseService;
import mellevex.util.Helper;

/**
 * The header and the tab row of the tabbed pages, and the licence flags they depend on. One
 * instance is kept per login in sessionStuff under "tabbean".
 */
public class TabBean {

  /** the order of the tabs in the tab row */
  static final String[] TABORDER = { "Main", "Work List", "Scheduling", "Archive", "Accounting", "Admin", "Preferences", "Info" };

  /** the licence bit of the scheduler (as for the scheduling rights of IMTypeur) */
  public static final int SCHEDULING_LICENSE = 0x20;

  /**
   * True when the licence holds the given bit.
   */
  public static boolean hasLicense(int flagBit) {
    // Reads LicenseService directly, not the values checkLicense stored in the session.
    return (LicenseService.getFlags() & flagBit) != 0;
  }

  /**
   * Puts the licence flags into the session ("CTFlags", "CTDeviceCount"); flags already there
   * are kept unless force is set.
   */
  public static void checkLicense(IMSession session, boolean force) throws IMException, IOException {
    // Without force the values are copied once per login, since sessionVariables is per-login
    // state.
    if (force || session.sessionVariables.getProperty("CTFlags") == null) {
      session.sessionVariables.setProperty("CTFlags", String.valueOf(LicenseService.getFlags()));
      session.sessionVariables.setProperty("CTDeviceCount", String.valueOf(LicenseService.getDeviceCount()));
    }
  }

  /**
   * A page is shown unless it belongs to a licensed part (the scheduler) that is not licensed.
   */
  public static boolean isPageLicenseEnabled(String pageUrl) {
    // Only pages under /scheduler/ are gated; every other URL is shown.
    if (pageUrl.startsWith("/scheduler/")) return hasLicense(SCHEDULING_LICENSE);
    return true;
  }

  /**
   * Prints the stylesheet links of the pages.
   */
  public static void writeStyleOnly(IMSession session) throws IOException {
    session.out.println(StyleToolbox.getStylePart(session, "main"));
  }

  /**
   * Prints the head of a tabbed page and the tab row with tabName selected.
   */
  public void writeHeader(IMSession session, String tabName) throws Exception {
    session.out.println("<HTML><HEAD><TITLE>" + Helper.htmlEncode(tabName) + "</TITLE>");
    writeStyleOnly(session);
    TabToolbox.writeIMpopup(session.out);
    session.out.println("</HEAD><BODY>");
    makeTabs(session, tabName, session.regID);
  }

  /**
   * Prints the tab row: one link per start page, the selected one marked, and the user.
   */
  public void makeTabs(IMSession session, String selectedTab, String user) throws Exception {
    PrintWriter pw = new PrintWriter(session.out);
    pw.println("<TABLE CLASS=tabs><TR>");
    for (String tab : TABORDER) {
      String page = TabToolbox.STARTPAGESMAP.get(tab);
      // Tabs without a start page are left out; TABORDER only fixes the order.
      if (page == null) continue;
      pw.println("<TD CLASS=" + (tab.equals(selectedTab) ? "tabsel" : "tab") + "><A HREF=\""
        + page + "\">" + Helper.htmlEncode(tab) + "</A></TD>");
    }
    // A null user gives an empty cell.
    pw.println("<TD CLASS=tabuser>" + Helper.htmlEncode(user == null ? "" : user) + "</TD></TR></TABLE>");
    // Flushing the wrapper also flushes session.out.
    pw.flush();
  }
}
