/*
 * Keeps the table of start pages, mapping tab names to JSP paths. It is built once at class load
 * and holds only pages whose license is enabled. Each user's default page is stored in that user's
 * settings.cfg, and getDefaultPage falls back to "Work List" for values not in the table. It also
 * tests license flags in session variables and sets the session "CT" status from a flag file.
 * Header and tab drawing are handed to TabBean.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspWriter;

public class TabToolbox {

  private static void addPage( String tabName, String pageName ) {
    // Pages without an enabled license never enter the map. getDefaultPage and setDefaultPage
    // therefore treat them as invalid.
    if(TabBean.isPageLicenseEnabled(pageName))
      STARTPAGESMAP.put( tabName, pageName );
  }

  public static String getDefaultPage( String userid ) {
    String result = null;
    try {
      result = IMProperties.readValuesFromFile(
        IMEnv.getEnv("USERS_DATA") + "/" + userid + "/settings.cfg",
        "default_page", new String[]{ "Work List" }
      )[0];
    } catch ( Throwable e ) {
      Helper.ERRORLOG("TabToolbox.getDefaultPage",Helper.toString(e));
    }
    // Covers a read failure, a missing entry and a page no longer in the map, such as one that is
    // now unlicensed.
    if ( result == null || !STARTPAGESMAP.containsKey( result ) ) {
      result = "Work List";
    }
    return result;
  }

  public static String getDefaultPageURL( String userid ) {
    // Returns null if "Work List" itself was not added to the map.
    return STARTPAGESMAP.get( getDefaultPage(userid) );
  }

  public static void setDefaultPage( String userid, String tabname ) {
    if ( tabname != null && STARTPAGESMAP.containsKey( tabname ) ) {
      IMProperties.setValueInFile(
        IMEnv.getEnv( "USERS_DATA" ) + "/" + userid + "/settings.cfg",
        "default_page", tabname
      );
    } else {
      // An invalid or null tab name removes the stored setting, so the user falls back to "Work
      // List".
      Helper.DEBUG("TabToolbox.setDefaultPage","Invalid page: " + tabname);
      IMProperties.removeValueFromFile(
        IMEnv.getEnv( "USERS_DATA" ) + "/" + userid + "/settings.cfg",
        "default_page"
      );
    }
  }

  /**
   * This initializer comes before the static block below in the source, so the map exists when
   * addPage runs.
   */
  public final static Map<String,String> STARTPAGESMAP = new HashMap<String,String>();

  static {
    addPage( "Main", "/index.jsp" );
    addPage( "Info", "/info/contact_us"+IMEnv.getCompTypePrefix()+".jsp" );
    // Preferences is offered only without LDAP, and Admin points to a different page under LDAP.
    if(!LdapToolbox.isLdap)
      addPage( "Preferences", "/pref/userinfo.jsp" );
    addPage( "Work List", "/cases/index.jsp" );
    addPage( "Scheduling", "/scheduler/index.jsp" );
    addPage( "Admin", "/imadmin/"+(LdapToolbox.isLdap?"dicomsrv.jsp":"users.jsp") );
    addPage( "Archive", "/archive/index.jsp" );
    addPage( "Accounting", "/billing/index.jsp" );
  }

  protected static final boolean DEBUG = false;
  
  protected static void DEBUG( String msg ) {
    // DEBUG is a false constant, so these messages are never written.
    if (DEBUG) Helper.DEBUG( "TabToolbox", msg );
  }
  
  protected static Syslog m_logger;
  
  static {
    m_logger = new Syslog( "TabToolbox:", 0, IMEnv.getEnv("LOG_FACILITY") );
  }
  
  public static void checkLicense(IMSession session) throws IMException, IOException {
    TabBean.checkLicense(session,false);
  }
  
  public static boolean hasLicense(IMSession session, int flag) throws IMException, IOException {
    checkLicense(session);
    // checkLicense is expected to set CTFlags; without it parseInt throws NumberFormatException.
    // For example, flags 6 and flag 2 give 2, which is true.
    return (Integer.parseInt(session.sessionVariables.getProperty("CTFlags")) & flag) > 0;
  }	

  // Certificate Things Code
  public static void ct(IMSession imsess) {
    String CT_FLAG_FILE = IMEnv.getEnv("CT_FLAG_FILE");
    String ct_grace_over = IMEnv.getEnv("CERTIFICATE_GRACE_OVER");
    String ct_start_warning = IMEnv.getEnv("CERTIFICATE_START_WARNING");
    int i_over=5;
    int i_start=5;
    // Both limits default to 5 when the environment value is missing or not a number. The start
    // limit is then negated, so 5 becomes -5.
    try{i_over = Integer.parseInt(ct_grace_over);}catch(Throwable e){}
    try{i_start = Integer.parseInt(ct_start_warning);}catch(Throwable e){}
    i_start = -i_start;
    if(CT_FLAG_FILE != null) {
      File cfile = new File( CT_FLAG_FILE );
      // A missing file, a file older than 72 hours, a missing "-ct-" prefix, an empty rest or a
      // non-number all give "err".
      if(!cfile.exists()) {
        imsess.sessionVariables.setProperty("CT","err");
        return;
      }
      long filetime = cfile.lastModified();
      long tmp = System.currentTimeMillis() - filetime;
      if(tmp > 259200000) {//72 hours
        imsess.sessionVariables.setProperty("CT","err");
        return;
      }
      String content = Helper.readTextFile(CT_FLAG_FILE);
      if(content == null || ! content.startsWith("-ct-")) {
        imsess.sessionVariables.setProperty("CT","err");
        return;
      }
      String aTimeLeft = content.substring(4);
      
      if("".equals(aTimeLeft)) {
        imsess.sessionVariables.setProperty("CT","err");
        return;
      }
      try{
        int timeLeft = Integer.parseInt(aTimeLeft.trim());
        // With the default limits -5 and 5: -10 gives "ok-10", 0 gives "ok0", -3 gives "we-3", 4
        // gives "gp4" and 7 gives "over7". Only the "over" case uses the parsed number instead of
        // the trimmed text.
        if(timeLeft < i_start || timeLeft == 0)
          imsess.sessionVariables.setProperty("CT","ok"+aTimeLeft.trim());
        else if(timeLeft < 0)
          imsess.sessionVariables.setProperty("CT","we"+aTimeLeft.trim());
        else if (timeLeft <= i_over)
          imsess.sessionVariables.setProperty("CT","gp"+aTimeLeft.trim());
        else
          imsess.sessionVariables.setProperty("CT","over"+String.valueOf(timeLeft));
      }catch(Throwable e){
        imsess.sessionVariables.setProperty("CT","err");
        return;
      }
    }else{//CT_FLAG_FILE != null
      // Without CT_FLAG_FILE no check is made and "-0" is stored.
      imsess.sessionVariables.setProperty("CT","-0");
    }
  }
  //end Certificate Things Code


  public static void writeIMpopup(JspWriter out) throws IOException {

    PrintWriter pw = new PrintWriter(out);
    // Writes the popup script include and the favicon link into the page head.
    pw.println("<script language=\"JavaScript\" src=\"/cases/imPopup.js\"></script>");
    pw.println("<link rel=\"shortcut icon\" href=\"/main/favicon.ico\" type=\"image/x-icon\">");
  }


  /**
   * Expects a TabBean already stored in sessionStuff under "tabbean".
   */
  public static void writeHeader(IMSession imsess, String tabName) throws Exception {
    ((TabBean)imsess.sessionStuff.get("tabbean")).writeHeader( imsess, tabName );
  }

  public static void makeTabs( IMSession imsess, TabBean tabber, String sel, String user ) throws Exception {
    tabber.makeTabs(imsess, sel, user);
  }
}
