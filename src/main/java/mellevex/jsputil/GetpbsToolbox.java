/*
 * Answers a request to open one or more studies, either with a plain-text listing of "# Name:
 * value" lines or with an HTML page. The constructor reads the request flags and context and runs
 * the rights check. collectAndCheckStudiesToOpen then fills m_studies with access-checked studies,
 * checkLocks may answer with a form that forwards everything to lockedstudies.jsp, and
 * sendResponse writes the header lines, the per-study lines and a fingerprint file. m_errorMessage
 * is shared state: once set, collection stops, checkLocks returns true and sendResponse writes an
 * error page. The code expects the calls in that order, since sendResponse only reads what
 * collection stored.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.FieldManager;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Button;
import mellevex.util.Check;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.MessageBox;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class GetpbsToolbox {

  /**
   * Shared by every instance. It is built once by checkAndCreateFieldManager and then reused by
   * each worklist descriptor.
   */
  static FieldManager FIELD_MANAGER = null;

  /**
   * Synchronized so that concurrent first requests create only one manager. Later calls return at
   * once.
   */
  static synchronized void checkAndCreateFieldManager() {
    if(FIELD_MANAGER != null) return;
    FIELD_MANAGER = new IMSQLFieldManager(
      "Dcfields",
      "Dctypes",
      new String[] {
        "Dcstudy",
        "Dcobject"
      });
  }


  IMSession m_is;
  /**
   * True skips the lock check in checkLocks. The m_b flags below are true only when the request
   * value is exactly "true".
   */
  boolean m_bDontCheckLock;
  boolean m_bPrevNext;
  boolean m_bRedictateOnly;
  boolean m_bDictateOnly;
  boolean m_bEditReportOnly;
  boolean m_bTranscribeOnly;

  /**
   * Studies accepted so far, in request order. Each Check holds a study id and its key, which may
   * be null.
   */
  Vector<Check> m_studies;
  boolean m_isExpanded;
  /**
   * Set when the base study is expanded and no cGr list was sent. Forwarded forms and ThisURL then
   * omit cGr, so a repeated request takes the same expansion path.
   */
  boolean m_openAllPriors;
  String m_baseStudy;
  String m_user;

  /**
   * Created lazily by checkAndCreateWorklistResult and reused by collection, prev/next lookup and
   * source-study checks.
   */
  WorklistResult m_wr;

  String m_context;

  /**
   * Null means no error so far. It is set by the constructor's rights check or by a failed access
   * check.
   */
  String m_errorMessage;

  /**
   * Joins the given values with newlines, collapsing double newlines
   * to just one and removing all <CR>.
   *
   * @return the joined values;
   *    the empty string if the input is an empty array,
   *    <code>null</code> if the input is <code>null</code>
   */
  public static String getParGr(String[] vals)
  {
    StringBuffer sb = new StringBuffer("");
    if(vals == null)
      return null;
    else
      for(int i = 0; i < vals.length; i++)
	sb.append("\n" + vals[i]);

    // Example: {"a\r", "", "b"} builds "\na\r\n\nb". Dropping the leading newline gives
    // "a\r\n\nb", removing CR gives "a\n\nb", and collapsing gives "a\nb". A single empty value
    // builds "\n" and returns "".
    if(sb.length() == 0)
      return "";
    else
      return Helper.replace(Helper.replace(sb.substring(1), "\r", ""), "\n\n", "\n");
  }


  public GetpbsToolbox(IMSession is)
  {
    m_is = is;

    // The lock check is skipped when the request asks for it, or when the user has neither right
    // "T" nor right "R".
    m_bDontCheckLock = "true".equals(m_is.imRequest.getVal("cDontCheckLock")) ||
     !(m_is.hasRight("T") || m_is.hasRight("R"));
    m_bPrevNext = "true".equals(m_is.imRequest.getVal("cPrevNext"));
    m_bRedictateOnly = "true".equals(m_is.imRequest.getVal("cReDictate"));
    m_bDictateOnly = "true".equals(m_is.imRequest.getVal("cDictate"));
    m_bEditReportOnly = "true".equals(m_is.imRequest.getVal("cEditReport"));
    m_bTranscribeOnly = "true".equals(m_is.imRequest.getVal("cTranscribe"));

    m_context = m_is.request.getParameter("cContext");
    // Unless cClone is exactly "false", the context is loaded into a new IMRequest and replaced by
    // whatever backupContext returns. The links this class writes carry cClone=false, so a
    // follow-up request keeps the context unchanged.
    if(!"false".equals(m_is.imRequest.getVal("cClone"))) {
      IMRequest imReq = new IMRequest(is, false);
      imReq.loadContext(m_context);
      m_context = imReq.backupContext();
    }

    m_isExpanded = false;
    m_openAllPriors = false;
    m_baseStudy = null;

    m_studies = new Vector<Check>();

    // The filter user is kept for the worklist parameters built in checkAndCreateWorklistResult.
    m_user = (new Defs(is, null)).getFilterUser();

    m_wr = null;

    // A non-null result blocks collection and makes sendResponse write the error page.
    m_errorMessage = Check.checkRights(is, m_bTranscribeOnly, m_bEditReportOnly);
  }

  void checkAndCreateWorklistResult()
  {
    if(m_wr != null) return;

    checkAndCreateFieldManager();

    TableDescriptor desc = new TableDescriptor();
    desc.setFieldManager(FIELD_MANAGER);
    // Users with right "A" get true as the third WorklistTableParams argument.
    boolean bRedo = m_is.hasRight("A");
    desc.setTableParams(new WorklistTableParams(m_is, m_user, bRedo));
    m_wr = new WorklistResult(desc, true);
  }

  /*
   * Collect and check all studies to open.
   *
   * @param		m_errorMessage == null on return on success or else it contains
   * the error message.
   *
   * @return		true on success
   */
  public boolean collectAndCheckStudiesToOpen()
  {
    // A rights error from the constructor is kept and reported as failure.
    if(m_errorMessage != null)
      return false;

    String vals[] = m_is.imRequest.getVals("cGr");
    m_baseStudy = m_is.imRequest.getVal("cExpMain");
    checkAndCreateWorklistResult();

    // Expanded mode: cExpMain names a base study whose own key comes from "cKey_<id>". Only that
    // study's access result can fail this branch before the list is handled.
    if(m_baseStudy != null) {
      m_isExpanded = true;

      String key = m_is.imRequest.getVal("cKey_" + m_baseStudy);
      Check check = new Check(m_baseStudy, key);
      m_errorMessage = check.hasAccess(m_is, m_wr);
      if(m_errorMessage != null)
        return false;

      // No cGr list: the base study plus every row returned by expandRow are opened. The expanded
      // rows get keys generated from the session id, and their access results are not used to
      // decide success.
      if(vals == null) {
        m_openAllPriors = true;
        m_studies.add(check);

    	// The result is advanced and positioned on the base study's row before expandRow is
    	// called.
    	m_wr.next();
    	m_wr.findRowByID(m_baseStudy);
    	SingleRowResult[] srrs = m_wr.expandRow(m_is, true);
        for(int i = 0; i < srrs.length; i++) {
          String currentStudy = srrs[i].getRowID();
          String newKey = IMKey.genStudyKey(currentStudy, m_is._sid);
          check = new Check(currentStudy, newKey);
          check.hasAccess(m_is, m_wr);
          m_studies.add(check);
        }
      }

      else {
        // With a cGr list, only the listed studies are added. The base study is included only if
        // it is listed too.
        for(int i = 0; i < vals.length; i++) {
          key = m_is.imRequest.getVal("cKey_" + vals[i]);
          Check current = new Check(vals[i], key);
          m_errorMessage = current.hasAccess(m_is, m_wr);
          if(m_errorMessage != null)
            return false;
          m_studies.add(current);
        }
      }

      return true;
    }

    // Outside expanded mode, at least one cGr value is required.
    if(vals == null) {
      m_errorMessage = "No studies has been selected.";
      return false;
    }

    // A single study may carry its key in plain "cKey". If that is absent, the loop below looks up
    // "cKey_<id>" instead.
    if(vals.length == 1) {
      String key = m_is.imRequest.getVal("cKey");
      if(key != null) {
        Check check = new Check(vals[0], key);
        m_errorMessage = check.hasAccess(m_is, m_wr);
        if(m_errorMessage != null)
          return false;
        m_studies.add(check);

        return true;
      }
    }

    // The first study that fails access stops the loop. Studies added before it stay in m_studies.
    for(int i = 0; i < vals.length; i++) {
      String key = m_is.imRequest.getVal("cKey_" + vals[i]);
      Check current = new Check(vals[i], key);
      m_errorMessage = current.hasAccess(m_is, m_wr);
      if(m_errorMessage != null)
        return false;
      m_studies.add(current);
    }

    return true;
  }

  /*
   * Checks for locks.
   * Sends response, if some of the studies are locked.
   *
   * @return		true if there are no locks at all
   */
  public boolean checkLocks() throws IOException
  {
    // With an error pending, true is returned so that sendResponse reports the error.
    if(m_errorMessage != null)
      return true;

    if(!m_bDontCheckLock && !m_studies.isEmpty()) {
      Vector<String> locked = new Vector<String>();
      for(Check current : m_studies) {
        Properties resultProps = new Properties();
        // A study counts as locked when the "IsLocked" query puts "OK" into the IMLock result
        // property.
        IMLock.lockStudy(m_is, current.getStudy(), "IsLocked", resultProps);
        if("OK".equals(resultProps.getProperty("IMLock")))
          locked.add(current.getStudy());
      }

      // Writes an HTML page with a hidden form that re-sends this request's state plus the locked
      // ids to lockedstudies.jsp. A script then submits the form.
      if(!locked.isEmpty()) {
        /*
         * Invoke hidden form for lockedstudies.jsp.
         */
        m_is.response.setHeader("Cache-control", "must-revalidate");
        m_is.out.println("<HTML><HEAD><TITLE>eRAD PACS - Open study/studies</TITLE>");
        TabBean.writeStyleOnly(m_is);
        m_is.out.println("</HEAD><BODY>");
        m_is.out.print("<FORM NAME=\"lockedStudyForm\" METHOD=\"get\" ACTION=\"lockedstudies.jsp\"");
        // Except on a dedicated workstation, the form targets a popup window, which the script
        // opens under the same name.
        if(!m_is.isDedicatedWs())
           m_is.out.print(" TARGET=\"imw_getpbslocked\"");
        m_is.out.println(">");
        m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cLoginBack\" VALUE=\"" + m_is.regDest + "\">");
        // The context was already cloned for this request, so the forwarded request must not clone
        // it again.
        m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cClone\" VALUE=\"false\">");
        if(m_context != null && m_context.length() > 0)
          m_is.out.println("<input type=hidden name=\"cContext\" value=\"" + escapeAttr(m_context) + "\">");

        if(m_bPrevNext)
          m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cPrevNext\" VALUE=\"true\">");
        if(m_bRedictateOnly) {
          String sopUID = m_is.imRequest.getVal("int0_sopiuid");
          String typeId = m_is.imRequest.getVal("int0_typeid");

          m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cReDictate\" VALUE=\"true\">");
          m_is.out.println("<INPUT type=\"hidden\" name=\"int0_sopiuid\" value=\"" + escapeAttr(sopUID) + "\">");
          m_is.out.println("<INPUT type=\"hidden\" name=\"int0_typeid\" value=\"" + escapeAttr(typeId) + "\">");
        }

        if(m_bDictateOnly) {
          m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cDictate\" VALUE=\"true\">");
        }

        if(m_bEditReportOnly) {
          m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cEditReport\" VALUE=\"true\">");
        }
        
        if(m_bTranscribeOnly) {
          m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cTranscribe\" VALUE=\"true\">");
        }

        // With all priors opened, cGr is left out so the forwarded request reaches the expansion
        // branch again with no list.
        if(!m_openAllPriors) {
          for(Check current : m_studies) {
            m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cGr\" VALUE=\"" + escapeAttr(current.getStudy()) + "\">");
            if(current.getKey() != null)
              m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cKey_" + escapeAttr(current.getStudy()) + "\" VALUE=\"" + escapeAttr(current.getKey()) + "\">");
          }
        }

        if(m_isExpanded)
          m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cExpMain\" VALUE=\"" + escapeAttr(m_baseStudy) + "\">");

        if(m_is.imRequest.getVal("cKey") != null)
          m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cKey\" VALUE=\"" + escapeAttr(m_is.imRequest.getVal("cKey")) + "\">");
        for(String locked1 : locked)
          m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cLocked\" VALUE=\"" + escapeAttr(locked1) + "\">");

    	// Gives an unnamed window a unique name, so that cOpener tells lockedstudies.jsp which
    	// window started the request.
    	String timeMark = (new Long(System.currentTimeMillis())).toString();

        m_is.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cOpener\" VALUE=\"\">");
        m_is.out.println("</FORM>");
        m_is.out.println("<SCRIPT language=\"JavaScript\">");
        m_is.out.println(" <!-- hide the follows");
        if(!m_is.isDedicatedWs())
          m_is.out.println("  window.open(\"lockedstudies.jsp\", \"imw_getpbslocked\",\"resizable=yes,scrollbars=yes,status=no,toolbar=no,menubar=no,width=480,height=360\");");
        m_is.out.println("  if (self.name == '')");
    	m_is.out.println("    self.name = 'imw_main" + timeMark + "';");
        m_is.out.println("  self.document.lockedStudyForm.cOpener.value = self.name;");
        m_is.out.println("  self.document.lockedStudyForm.submit();");
        m_is.out.println(" // unhide the follows -->");
        m_is.out.println("</SCRIPT>");
        m_is.out.println("</BODY></HTML>");

        // The response has already been written, so the caller must not call sendResponse as well.
        return false;
      }
    }

    return true;
  }

  /*
   * Escapes a value for use inside a double-quoted HTML attribute.
   */
  static String escapeAttr(String value)
  {
    // Null stays null. Example: a"b<c becomes a&quot;b&lt;c. Single quotes pass unchanged, which
    // suffices for the double-quoted attributes written here.
    if(value == null)
      return null;
    StringBuilder sb = new StringBuilder(value.length());
    for(int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch(c) {
      case '&': sb.append("&amp;"); break;
      case '"': sb.append("&quot;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }

  void sendErrorResponse() throws IOException
  {
    m_is.response.setContentType("text/html");
    // The message is sent raw in an "Error" header and escaped in the page body. The page's Back
    // button returns to the previous page.
    m_is.response.setHeader("Error", m_errorMessage);
    m_is.response.setHeader("Cache-control", "must-revalidate");

    m_is.out.println("<HTML><HEAD><TITLE>eRAD PACS - Open study/studies</TITLE>");
    TabBean.writeStyleOnly(m_is);
    m_is.out.println("</HEAD><BODY><CENTER>");
    MessageBox msgBox = new MessageBox("Open Error", "50%");
    msgBox.setMessage("<font color=\"red\">" + escapeAttr(m_errorMessage) + "</font>");
    msgBox.addButton(new Button("javascript:self.history.back();", "Back", "Back", true));
    msgBox.print(m_is.out);
    m_is.out.println("</CENTER></BODY></HTML>");
  }

  /**
   * Finds the neighbours of currentStudy in worklist order, skipping rows whose STAT starts with
   * "-". State 0 remembers the last row seen before the match, state 1 takes the row after it, and
   * state 2 stops the loop.
   */
  void printPrevNextPart(String currentStudy) throws IOException
  {
    String nextStudy = null;
    String prevStudy = null;
    String nextURL = null;
    String prevURL = null;
    int state = 0;

    checkAndCreateWorklistResult();
    m_wr.reset();
    while(state != 2 && m_wr.next()) {
      if(m_wr.getValue("STAT", "").startsWith("-"))
        continue;

      // Example: rows A, B, C with current B. A becomes prevStudy, B moves to state 1, C becomes
      // nextStudy and the state goes to 2.
      String currentStudy1 = m_wr.getValue("SYUI", "");
      switch(state) {
      case 0:
	if(currentStudy.equals(currentStudy1))
	  state = 1;
	else
	  prevStudy = currentStudy1;
	break;
      case 1:
	nextStudy = currentStudy1;
	state = 2;
      }
    }

    // If the study was never found, the state stays 0 and neither URL is printed. A study in the
    // first row gets only NextURL, and one in the last row gets only PrevURL.
    if(state >= 1) {
      if(prevStudy != null)
        prevURL = "/cases/getpbs.jsp?" + (m_isExpanded ? "cExpMain=" : "cGr=") +
	 prevStudy + "&cContext=" + m_context + "&cPrevNext=true" +
	 "&cClone=false";
      if(nextStudy != null)
        nextURL = "/cases/getpbs.jsp?" + (m_isExpanded ? "cExpMain=" : "cGr=") +
	 nextStudy + "&cContext=" + m_context + "&cPrevNext=true" +
	 "&cClone=false";
    }

    if(nextURL != null)
      m_is.out.println("# NextURL: " + nextURL);
    if(prevURL != null)
      m_is.out.println("# PrevURL: " + prevURL);
  }

  /**
   * Returns the newest modification time, in milliseconds, among image files listed for the study
   * (rows with nonzero IROWS and ICOLUMNS) that exist in its data directory. It returns 0 when
   * none exist. The value becomes the t parameter of the herpa.jsp URLs.
   */
  public static long getLastTime(String styIUID) throws SQLException
  {
    long retval = 0;

    String dir_data = RepositoryHandler.getLocation(RepositoryHandler.DATA, styIUID) + "/";

    final String query = "select FNAME from Dcobject WHERE STYIUID=?" +
     " AND IROWS<>0 AND ICOLUMNS<>0 ORDER BY SOPIUID";

    PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
    ps.setString(1, styIUID);
    ResultSet rs = ps.executeQuery();
    while(rs.next()) {
      String fname = rs.getString("FNAME");

      File currentFile = new File(dir_data + fname);

      if(!currentFile.exists()) continue;

      long filetime = currentFile.lastModified();

      if(filetime > retval)
        retval = filetime;
    }
    ps.close();

    return retval;
  }

  public static void printRadiologistsPart(JspWriter out) throws IOException
  {
    StringBuffer roB = new StringBuffer(256);

    try {
      Connection con = IMEnv.getDB();
      String[] radGroups = IMProperties.readValuesFromFile(IMEnv.GUI_CONF,
       "RadiologistGroups", new String[] {"Radiologist"});

      // Without configured groups the method returns before printing, so no Radiologists line
      // appears at all.
      if(radGroups == null || radGroups.length == 0) return;

      // The groups become a quoted IN list. For example, {"Radiologist", "Chief"} gives AGROUP in
      // ('Radiologist', 'Chief').
      ResultSet rs = con.prepareStatement("select distinct USERNAME" +
       " from " + IMEnv.getEnv("ACCESSTBL") + " where AGROUP in ('" + 
       IMProperties.assemble(radGroups, "', '") + "')" +
       " order by USERNAME").executeQuery();

      // Each name is prefixed with "|", and the first character is dropped when printing, giving
      // "u1|u2".
      while(rs.next()) {
        roB.append("|").append(rs.getString("USERNAME"));
      }
      rs.getStatement().close();
    }
    catch(SQLException ex) {
      // An SQL error is only logged. The header line is still printed with any names read before
      // the failure.
      Helper.DEBUG("getpbs.jsp", Helper.throwable2String(ex));
    }

    out.print("# Radiologists: ");
    if(roB.length() > 0)
      out.print(roB.substring(1));
    out.println();
  }

  /**
   * Works like printRadiologistsPart, using the TranscriptionistGroups setting and its default
   * group.
   */
  public static void printTranscriptionistsPart(JspWriter out) throws IOException
  {
    StringBuffer trB = new StringBuffer();

    try {
      String[] trGroups = IMProperties.readValuesFromFile(IMEnv.GUI_CONF,
       "TranscriptionistGroups", new String[] {"Transcriptionist"});

      if(trGroups == null || trGroups.length == 0) return;

      String query = "select distinct USERNAME" +
       " from " + IMEnv.getEnv("ACCESSTBL") + " where AGROUP in ('" + 
       IMProperties.assemble(trGroups, "', '") + "')" +
       " order by USERNAME";
      ResultSet rs = IMEnv.getDB().prepareStatement(query).executeQuery();

      while(rs.next()) {
        trB.append("|").append(rs.getString("USERNAME"));
      }
      rs.getStatement().close();
    }
    catch(SQLException ex) {
      Helper.DEBUG("getpbs.jsp", Helper.throwable2String(ex));
    }

    out.print("# Transcriptionists: ");
    if(trB.length() > 0)
      out.print(trB.substring(1));
    out.println();
  }

  /**
   * Prints "# <prefix>ServerLocal: true|false" only when the study has a closest redirect host and
   * the caller passed a non-null redirectHost. Source studies use the prefix "SourceStudy".
   */
  public static void printServerLocal(IMSession is, String study,
    String redirectHost, String sourceStudyPrefix)
   throws IOException, IMException
  {
    String hostname = RedirectToolbox.getClosestRedirectHostForStudy(is, study);
    if(hostname != null) {
      boolean serverlocal = RedirectToolbox.isRedirectLocalByDefault(is, hostname);
      if(redirectHost != null) {
        is.out.println("# " + sourceStudyPrefix + "ServerLocal: " + serverlocal);
      }
    }
  }

  /**
   * Writes the lines for one study. With primaryStudy null, it treats the study as opened
   * directly. Otherwise it treats it as the source of primaryStudy and uses "SourceStudy..."
   * markers. Nothing is printed if the study has no Dcstudy row.
   */
  public void printPerStudyPart(Check check, String primaryStudy)
   throws SQLException, IOException, IMException
  {
    final String study = check.getStudy();
    final String key = check.getKey();

    long lastTime = GetpbsToolbox.getLastTime(study);

    String query = "select * from Dcstudy WHERE STYIUID=?";
    String query2 = "select COUNT(*) as N from Dcobject WHERE STYIUID=?" +
     " AND IROWS<>0 AND ICOLUMNS<>0";

    String nameCompl = m_is.request.getRequestURI();
    // Example: a URI of "/cases/getpbs.jsp" gives "/cases/", and pathCompl prefixes it with the
    // request host.
    String contextPath = nameCompl.substring(0, nameCompl.indexOf("getpbs.jsp"));
    String pathCompl = m_is.httpx_host + contextPath;

    PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
    ps.setString(1, study);
    ResultSet rs = ps.executeQuery();
    PreparedStatement ps2 = IMEnv.getDB().prepareStatement(query2);
    ps2.setString(1, study);
    ResultSet rs2 = ps2.executeQuery();

    if(rs.next()) {
      String pname = rs.getString("PNAME");
      String sourceStudy = rs.getString("SRCSTUDY");

      // The image count stays "0" if the count query returns no row.
      String n = "0";
      // A study whose SRCSTUDY differs from itself also lists its source study, through the
      // recursive call below.
      boolean bCheckSource = !study.equals(sourceStudy);

      if(rs2.next())
        n = rs2.getString("N");
      String logName;
      // Spaces become underscores and empty names become "-", so the syslog line keeps one token
      // per field.
      if(null == pname || "".equals(pname))
        logName = "-";
      else
        logName = pname.replace(' ', '_');

      String redirectHost = RedirectToolbox.getClosestRedirectForStudy(m_is, study);

      printServerLocal(m_is, study, redirectHost, primaryStudy != null ? "SourceStudy" : "");

      // Modality, patient data and the syslog record are written only for a directly opened study.
      // Mode flags add patient and study details.
      if(primaryStudy == null) {
        String thisModality = rs.getString("MODALITY");
        String thisStudyDate = rs.getString("THEDATE");

        m_is.out.println("# Modality: " + thisModality);

        if(m_bDictateOnly) {
          m_is.out.println("# PatientsName: " + (pname == null ? "" : pname));
          m_is.out.println("# StudyDate: " + (thisStudyDate == null ? "" : thisStudyDate));
        }

        if(m_bEditReportOnly || m_bTranscribeOnly) {
          m_is.out.println("# PatientsName: " + (pname == null ? "" : pname));
          m_is.out.println("# StudyDate: " + (thisStudyDate == null ? "" : thisStudyDate));
          String thisStudyTime = rs.getString("THETIME");
          m_is.out.println("# StudyTime: " + (thisStudyTime == null ? "" : thisStudyTime));
          String patientID = rs.getString("PID");
          m_is.out.println("# PatientID: " + (patientID == null ? "" : patientID));
          String patientsSex = rs.getString("PSEX");
          m_is.out.println("# PatientsSex: " + (patientsSex == null ? "" : patientsSex));
          String birthdate = rs.getString("PBDATE");
          m_is.out.println("# BirthDate: " + (birthdate == null ? "" : birthdate));
          String accNo = rs.getString("ACCNO");
          m_is.out.println("# OrderNr: " + (accNo == null ? "" : accNo));
          String referrer = rs.getString("REFPHNAME");
          m_is.out.println("# Referrer: " + (referrer == null ? "" : referrer));
          String styDescr = rs.getString("STYDESCR");
          m_is.out.println("# Reason: " + (styDescr == null ? "" : styDescr));
        }

        // A negative MAINST adds the proposed study UID.
        int mainst = rs.getInt("MAINST");
        if(mainst < 0) {
          String iuid = rs.getString("PSTYIUID");
          m_is.out.println("# ProposedStudyIUID: " + (iuid == null ? "" : iuid));
        }

        Syslog syslog = new Syslog("getpbs", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
        String logStudyString = m_is.regID + " - " + study + " " + logName + " " + thisModality;
        if(redirectHost != null)
          logStudyString += " " + redirectHost;
        syslog.syslog(6, "INFO STUDY open " + logStudyString + " - - - - - - - -");
      }

      // Source studies get SourceStudyURL and no Packed line. For a main study, each set mode flag
      // overrides the markers chosen before it, so transcribe wins over edit-report, which wins
      // over dictate.
      String packedMarker = "# Packed: ";
      String pbsURLMarker = "# StudyURL: ";

      if(primaryStudy != null)
        pbsURLMarker = "# SourceStudyURL: ";
      else {
        if(m_bDictateOnly) {
          packedMarker = "# Dictate: ";
          pbsURLMarker = "# DictationURL: ";
        }
        if(m_bEditReportOnly) {
          packedMarker = "# Packed: ";
          pbsURLMarker = "# EditReportURL: ";
        }
        if(m_bTranscribeOnly) {
          packedMarker = "# Packed: ";
          pbsURLMarker = "# TranscribeURL: ";
        }
        // The Packed line always points at this host. The study URL below uses the redirect host
        // when there is one, and then also carries the parent session cookie.
        m_is.out.print(packedMarker + pathCompl + "herpa.jsp?f=" + study + "&nImgs=" + n + "&t=" + lastTime);
        if(key != null)
	  m_is.out.print("&cKey=" + Helper.URLEncode(key));
        m_is.out.println();
      }

      m_is.out.print(pbsURLMarker);
      if(redirectHost != null)
        m_is.out.print(redirectHost + contextPath);
      else
        m_is.out.print(pathCompl);
      m_is.out.print("herpa.jsp?f=" + study + "&nImgs=" + n + "&t=" + lastTime);
      if(key != null)
        m_is.out.print("&cKey=" + Helper.URLEncode(key));
      if(m_bTranscribeOnly)
        m_is.out.print("&cTranscribe=true");
      if(m_bEditReportOnly)
        m_is.out.print("&cEditReport=true");
      if(redirectHost != null)
        m_is.out.print("&ParentSession=" + m_is.regCookie);
      m_is.out.println();

      // The source study's lines are written after this study's URL and before its Changed and
      // PackedNo lines, so they appear inside this study's block.
      if(bCheckSource) {
        String key2 = IMKey.genStudyKey(sourceStudy, m_is._sid);
        Check check2 = new Check(sourceStudy, key2);
        check2.hasAccess(m_is, m_wr);
        printPerStudyPart(check2, study);
      }

      if(IMTypeCHGD.isIndicatedAsChanged(study)) {
        if(primaryStudy != null)
          m_is.out.println("# SourceStudyChanged: true");
        else
          m_is.out.println("# Changed: true");
      }

      if(primaryStudy != null)
        m_is.out.println("# SourceStudyPackedNo: " + n);
      else
        m_is.out.println("# PackedNo: " + n);
    }
    ps.close();
    ps2.close();
  }

  public void sendResponse() throws IOException, SQLException, IMException {
    if(m_errorMessage != null) {
      sendErrorResponse();
      return;
    }

    // The header lines below precede the per-study blocks. Each line has the form "# Name: value".
    m_is.response.setHeader("Content-type", "application/pb-study");
    m_is.response.setHeader("Cache-control", "must-revalidate");
    if(LocalIp.isLocal(m_is.regIP))
      m_is.out.println("# Local: true");
    m_is.out.println("# Compression: cw1");
    m_is.out.println("# Host: " + m_is.httpx_host);

    /*
     * Create "vid" file
     */
    File idFile = File.createTempFile("" + System.currentTimeMillis(), ".vid",
     new File(IMEnv.getEnv("LOGIN_TMP")));
    // createTempFile names the file prefix + random part + ".vid". The millisecond prefix has no
    // dot, so everything before the first dot is the view session id.
    String filename = idFile.getName();
    String viewSessionID = filename.substring(0, filename.indexOf('.'));

    // Rebuilds this request with cClone=false, so that the client can reload it without cloning
    // the context again.
    StringBuffer thisURL = new StringBuffer(256);
    thisURL.append("/cases/getpbs.jsp?cContext=").append(m_context);
    if(!m_openAllPriors) {
      for(Check current : m_studies) {
        thisURL.append("&cGr=" + current.getStudy());
        if(current.getKey() != null)
          thisURL.append("&cKey_" + current.getStudy() + "=" +
	   Helper.URLEncode(current.getKey()));
      }
    }
    if(m_isExpanded) thisURL.append("&cExpMain=").append(m_baseStudy);
    if(m_bPrevNext) thisURL.append("&cPrevNext=true");
    thisURL.append("&cClone=false");

    m_is.out.println("# FrameRequest: /cases/frame.jsp?f=");
    m_is.out.println("# SessionID: " + m_is.regCookie);

    if(m_is.regID != null)
      m_is.out.println("# UserName: " + m_is.regID);
    if(m_is.regRights != null)
      m_is.out.println("# UserRights: " + m_is.regRights);
    m_is.out.println("# ViewSessionID: " + viewSessionID);
    m_is.out.println("# ThisURL: " + thisURL);
    // Prev/next links are offered only for an expanded base study or a single selected study.
    if(m_bPrevNext && (m_isExpanded || m_studies.size() == 1))
      printPrevNextPart(m_isExpanded ? m_baseStudy : m_studies.firstElement().getStudy());
    GetpbsToolbox.printRadiologistsPart(m_is.out);
    GetpbsToolbox.printTranscriptionistsPart(m_is.out);
    m_is.out.println("# MultiPart: Yes");

    /*
     * Make fingerprints
     */
    StringBuffer sb = new StringBuffer();
    // For each study, the fingerprint file gets a "[id]" section with its fingerprint lines, and
    // the response gets that study's lines.
    for(Check current : m_studies) {
      String currentStudy = current.getStudy();
      sb.append("[" + currentStudy + "]\n");
      String[] fp = StudyToolbox.getCurrentFingerprint(currentStudy);
      for(int j = 0; j < fp.length; j++)
        sb.append(fp[j] + "\n");
      printPerStudyPart(current, null);
    }

    // The fingerprint file is written only after all lines have been sent. getBytes uses the
    // platform default charset.
    FileOutputStream fos = new FileOutputStream(idFile);
    fos.write(sb.toString().getBytes());
    fos.close();
  }
}
