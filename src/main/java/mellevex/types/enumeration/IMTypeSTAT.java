/*
 * Decides how a numeric study status (STAT) is shown and edited as HTML. displayField turns the
 * status into a link to the report viewer when the study has a structured report or the user's
 * rights and licence allow it, and adds a back link and redirect target. inputField and
 * inputSTATselect build an edit form: a hidden field with the starting value plus a select limited
 * by admin rights, per-right maximums from inputSTAT.conf, and the current value. convertNewValue
 * reads the chosen value back from the request under the select's name, qe_STAT.
 */
package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Status column type built on IMTypest, whose enumValues supply the selectable statuses.
 */
public class IMTypeSTAT extends IMTypest {       
  

  /**
   * Ignores the field name, record and properties; the text depends only on the status string.
   */
  public String displayFieldText(String str, String fname, Result result, Properties props) {
    return displayText(str);
  }
  /**
   * Returns true when the source study of study ksty has at least one object whose SOP class is
   * one of the three listed UIDs; an SQL error is logged and gives false.
   */
  private boolean hasReport(String ksty) {
    boolean rc = false;
    PreparedStatement stmt = null;
    String sql = 
      "select o.STYIUID from Dcstudy as s join Dcobject as o on s.SRCSTUDY=o.STYIUID where "+
      "s.STYIUID=? AND (" +
      " SOPCLUID='1.2.840.10008.5.1.4.1.1.88.11' or"+
      " SOPCLUID='1.2.840.10008.5.1.4.1.1.88.22' or"+
      " SOPCLUID='1.2.840.10008.5.1.4.1.1.88.33' )";
    try {
      stmt = IMEnv.getDB().prepareStatement(sql);
      stmt.setString(1, ksty);
      ResultSet rset = stmt.executeQuery();
      // first() is true only when the query returned at least one row.
      rc = rset.first();
    } catch (SQLException e) {
      Helper.DEBUG(Helper.toString(e));
      return false;
    } finally {
      try {
        // Closing the statement also closes its result set under JDBC rules.
        if (stmt != null) stmt.close();
      } catch (SQLException e) {
        Helper.DEBUG(Helper.toString(e));
      }
    }
    return rc;
  }

  public String displayField(String str, String fname, Result result, Properties props, IMSession sess) {
    // Without a record or properties there is nothing to build a link from, so only the plain text
    // is returned.
    if (result == null || props == null) return displayText(str);

    String html = Helper.htmlEncode(displayFieldText(str, fname, result, props));
    int iStat = -1;
    boolean bRep = false;
    String rights = null;

    //parse STAT
    try {
      // A null or non-numeric status yields an empty cell, not even the plain text.
      iStat = Integer.parseInt(str);
    } catch (NumberFormatException e) {
      return "";
    }

    //parse rights
    try {
      rights = props.getProperty("Rights");
    } catch (Throwable e) {
    }
  
    String ksty  = result.getValue("SYUI");
    if (rights == null) rights="";
    // Licence 512 is the same number (0x200) that IMTypeur requires for the R and T rights.
    boolean hasRPT = TabBean.hasLicense(512);
    if ((rights.indexOf("R") != -1 || rights.indexOf("T") != -1) && hasRPT)
      bRep = true;

    // Plain text unless a link reason holds and the record source is LOCAL; hasReport queries the
    // database first for every numeric status. Example: status 30, rights "R", licence present
    // gives bRep true and 30 >= -5, so a link is built; status 0 without a report gets no link.
    if (!(hasReport(ksty) || (hasRPT && iStat>=50)) && !(bRep && iStat >= -5 && iStat != 0) ||
        !"LOCAL".equals(result.getRecordSource())) 
      return html;


    //redirect
    String redir = "";
    String params = "";
    try {
      // Redirect parameters are only built in DB-only mode; otherwise redir stays "" and the link
      // is relative to this host.
      if (RedirectToolbox.isDbOnly()) {
        params = "ParentSession=" + sess._sid + "&RefererHost=" + RedirectToolbox.getThisHostEnc(sess);
        // With several clusters, or when the study is not an order, the closest host for the study
        // is used; otherwise the order's host.
        if (DotcomConfig.hasMultipleClusters() || !StudyToolbox.isOrder(ksty))
          redir = RedirectToolbox.getClosestRedirectForStudy(sess, ksty);
        else redir = RedirectToolbox.getRedirectForOrder(sess, ksty);
        if (redir == null) redir = ""; //No redirection is needed
      }
    } catch (IMException e) {
      //this should never happen
    }

    //return as "A href" or "A href JavaScript"     
    String vParamsReports = props.getProperty("BackParams");
    // Without BackParams a plain link is built whose cBack parameter is the URL-encoded worklist
    // address to return to.
    if (vParamsReports==null) {
      StringBuffer sb = new StringBuffer();
      String vCases = props.getProperty("Fields");
      if (vCases != null) {
        // Fields already supplies the query, so params joins with "&"; substring(1) drops Fields'
        // first character. Example: Fields "&a=1" gives index.jsp?a=1&ParentSession=....
        if (params.length() > 0) params = "&" + params;
        sb.append("&cBack=" + Helper.URLEncode(sess.httpx_host + "/cases/index.jsp?" + vCases.substring(1) + params));
      } else {
        // No existing query, so params starts one with "?".
        if (params.length() > 0) params = "?" + params;
        sb.append("&cBack=" + Helper.URLEncode(sess.httpx_host + "/cases/index.jsp" + params));
      }
      return "<A href=\"" + redir + 
        "/cases/reportview.jsp?" +
        "cGr=" + ksty + sb.toString() + "\">" + html + "</A>";
    } else {
      // With BackParams the target goes through the page's redirPage_b script, and params are
      // appended directly to the viewer URL.
      if (params.length() > 0) params = "&" + params;
      return "<A href=\"JavaScript: redirPage_b('" + redir + 
        "/cases/reportview.jsp?cGr=" + ksty + params + "')\">" + html + "</A>";
    }
  }
  
  /**
   * A non-numeric current status is treated as -80. The maximum selectable status starts at 20;
   * admins get 100 only when HasReport is not true, otherwise the per-right config values raise
   * it.
   */
  String inputSTATselect(IMSession sess, String str, Properties props) {
    int istr = 0;
    try {
      istr = Integer.parseInt(str);
    } catch (Throwable e) {
      istr = -80; str = "-80";
    }
    boolean neg = (istr < 0);

    // only Admins can go up to 100
    boolean admin = (sess.regRights != null && sess.regRights.contains("A")); 
    IMTypest obj = new IMTypest();

    String[] values = obj.enumValues();
    StringBuffer selc = new StringBuffer("\n<SELECT name='qe_STAT'>\n");

    boolean found = false, allowed = admin;

    boolean hasRP = ("true".equals(props.getProperty("HasReport", "false")));

    int maxSTATallowed=20;
    if (!hasRP )   {
      if (allowed) maxSTATallowed = 100;
      else {
        // per-right maximum status from inputSTAT.conf
        String[] confFiles = {IMEnv.getEnv("CONF")+ "/inputSTAT.conf",
                              IMEnv.getEnv("CASES_HOME")+ "/cfg/inputSTAT.conf"};
        // Each right letter found as rights_<letter> in either config file grants access, and the
        // largest numeric value wins; an unparsable value still grants access but keeps the
        // maximum.
        for (int cRightIdx =0; sess.regRights != null && cRightIdx < sess.regRights.length(); cRightIdx++) {
          char cRight = sess.regRights.charAt(cRightIdx);
          String maxSTAT = IMEnv.getConfigProperty(confFiles, "rights_"+cRight);
          if ( maxSTAT != null ) { 
            allowed = true;
            try {
              maxSTATallowed = Math.max(maxSTATallowed, Integer.parseInt(maxSTAT));
            } catch (java.lang.NumberFormatException e) {
            }
          }
        } 
      }
    }
    // Users without access, or whose current status is already above their maximum, see the status
    // as read-only text.
    if (!allowed || maxSTATallowed< istr) return displayFieldText(str,  null,  null,  null);

    for (int i = 0; i < values.length; i++) {
      int iopt = 0;
      try {
        iopt = Integer.parseInt(values[i]);
      } catch (Throwable e) {
        selc.append("parseInt error " + str);
        continue;
      }
      // Stops at the first enum value above the maximum, so later values are never offered.
      if ( maxSTATallowed < iopt ) break;
      String tmp = values[i];
      // A negative current status lists only values before 0.
      if (neg && 0 == iopt) break;

      String sel = "";
      if (iopt == istr) { found = true; sel = " SELECTED";}

      // Admins get no negative values unless the current one is negative;
      // other users only get values from the current one on
      if ((admin && !neg && 0 > iopt) || (!admin && !found)) continue;

      tmp = Helper.htmlEncode(obj.display(tmp), true);
      selc.append(" <OPTION value='" + values[i] + "'" + sel + "> " + tmp + "\n");
    }

    selc.append("</SELECT>\n");
    return selc.toString();
  }
  
  public String inputField(String text, String value, Properties props,
                           IMBaseFieldManager inputing, boolean usedefault,
                           IMSession sess) throws java.io.IOException {
    StringBuffer buf = new StringBuffer();
  
    int q = 0;
    try {
      q = Integer.parseInt(value);
    } catch (Throwable e) {
      // Same -80 fallback as inputSTATselect, so the hidden field and the select agree.
      value = "-80"; q = -80;
    }
    boolean shortc = ("true".equals(props.getProperty("IsShortcut", "false")));
    boolean hasRP  = ("true".equals(props.getProperty("HasReport", "false")));

    if ( shortc ) return displayFieldText(value, null, null, null);
    // A status above 20 on a study with a report is read-only here, whatever the user's rights.
    if ( q > 20 && hasRP ) return displayFieldText(value, null, null, null);
    // With EmptyInit the hidden qo_STAT field carrying the starting value is left out.
    if ( props.containsKey("EmptyInit")) return inputSTATselect(sess, value, props);

    buf.append("\n<INPUT type=hidden name='qo_STAT' value='").append(Helper.htmlEncode(value)).append("'>\n");
    buf.append(inputSTATselect(sess, value, props));
    return buf.toString();
  }
  
  /** Reads the selected status; "*" means no value */
  public String convertNewValue(HttpServletRequest request, String name) {
    // The name argument is not consulted; the parameter name matches the select built by
    // inputSTATselect.
    String tmp = request.getParameter("qe_STAT");
    if ("*".equals(tmp)) tmp = null;
    return tmp;
  }

  public String selectField(String text, String value, String name, 
                            mellevex.imtables.IMBaseFieldManager inputing) throws IOException
  {
    // A bare non-breaking space fills the cell instead of a search control.
    return "&nbsp;";
  }


}
