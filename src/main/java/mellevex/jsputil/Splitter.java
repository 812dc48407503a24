/*
 * Drives a web form that splits one study into several new studies. A user fills split rows; each
 * row has a mode (series, images or non-image objects), a from/to number range, an accession
 * number and a copy-reports flag. save() writes each row to a numbered temp properties file, and
 * load() reads the files back into m_vSplit and m_vAccno. The list methods then match every series
 * and object against those rows, set the error and unknown flags, and render colored HTML.
 * getErrorMsg, printHeaderTable and printLinks turn those flags into messages and buttons, so
 * listing must run before them. When cOp is Split, doSplit locks the study, writes one file list
 * per accession number and starts an external script.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * This class provides functions for the Split Study feature: 
 * check if study can be split, display information about series, images and other (non image) content, split window
 */
public class Splitter {
    private final HttpServletRequest m_request;
    /**
     * Null until load() runs. Each entry holds accno and reports as Strings, from, to and mode as
     * Integers, and uids as a HashSet of Strings.
     */
    private       Vector<Map<String,Object>>       m_vSplit;  // store Map objects with values from request. one map is one splitted study
    /**
     * Filled in load() in first-seen order. The index of an accession number here is the study
     * component number that getStudyFor returns and that picks the row colors.
     */
    private final Vector<String>                   m_vAccno;  // vector of (unique) accession numbers for splitted study

    private final String  m_study;
    /**
     * Display counters, all reset to 1 by clear(). They continue across series, so image numbers
     * and frame numbers run through the whole study rather than restarting per series.
     */
    private       int     m_sernumber;
    private       int     m_objnumber;
    private       int     m_frmnumber;
    /**
     * Set by the list methods when an object resolves to more than one study component.
     */
    private       boolean m_bError;
    /**
     * Set by the list methods when an object is assigned to no study component.
     */
    private       boolean m_bUnknown;
    /**
     * The four operation flags come from cOp in the constructor. At most one of them is true.
     */
    private final boolean m_isConfirm;
    private final boolean m_isSplit;
    private final boolean m_isSave;
    private final boolean m_isClear;

    /**
     * Recomputed while rows are printed: printHeaderTable clears it and printSplitRow sets it for
     * any row with reports "true". getErrorMsg reads it afterwards.
     */
    private       boolean m_reportAssigned   = false;
    /**
     * Taken from the "Delete unassigned reports" checkbox. When it is set, getErrorMsg drops the
     * unassigned-reports message.
     */
    private final boolean m_noReportAssignment;

    private       String  m_back;
    private final String  m_tab;
    private final Syslog  m_log;

    /**
     * Reads every request parameter once. The object therefore reflects a single request and is
     * not reused across requests.
     */
    public Splitter(HttpServletRequest request, String tab) {
        // checkbox is set if value equals true
        m_noReportAssignment = "true".equals(request.getParameter("cDelReports"));

        m_request    = request;
        m_tab        = tab;
        m_study      = request.getParameter("cStudy");
        String cOp   = request.getParameter("cOp");
        m_back       = request.getParameter("cBack");
        // Without a cBack parameter, the Back link falls back to the REFERER header, which may
        // itself be null.
        if (m_back == null) m_back = request.getHeader("REFERER");

        m_isConfirm  = ("Confirm".equals(cOp));
        m_isSplit    = ("Split".equals(cOp));
        m_isSave     = ("Save".equals(cOp));
        m_isClear    = ("Clear".equals(cOp));

        m_vSplit     = null;
        m_log        = new Syslog("Splitter", 7, IMEnv.getEnv("LOG_FACILITY"));

        // Seven slots: indices 0 to 4 for study components, 5 for CUNKNOWN and 6 for CERROR. This
        // assignment replaces the null that the field initializer gave BGCLASSES before the
        // constructor body ran.
        BGCLASSES    = new String[CSTUDYMAX+2];
        BGCLASSES[CSTUDY1] = "BgPastel1"; BGCLASSES[CSTUDY2] = "BgPastel2"; BGCLASSES[CSTUDY3] = "BgPastel3"; BGCLASSES[CSTUDY4] = "BgPastel4"; BGCLASSES[CSTUDY5] = "BgPastel5";
        BGCLASSES[CUNKNOWN] = "BgLight"; BGCLASSES[CERROR] = "BgErrorRow";

        m_vAccno     = new Vector<String>();
        // Starts the counters at 1 so the first display matches the 1-based from/to numbers the
        // user types.
        clear();
    }

    /**
     * Resets the counters and the error/unknown flags
     */
    public void clear() {
        // Numbering starts at 1 because these values appear to the user and form the hidden field
        // names S1, O1, and so on, which fillSet looks up by the from/to range.
        m_sernumber = m_objnumber = m_frmnumber = 1;
        m_bError    = false;
        m_bUnknown  = false;
    }

    public String  getStudy()       { return m_study; }
    public String  getBack()        { return m_back;  }
    public String  getTab()         { return m_tab;   }

    /**
     * If cOp=Clear then the saved split-wizard values are cleared, if cOp=Save then the split-wizard values
     * of the request are stored
     */
    public void save() {
        // Any other cOp leaves the saved rows untouched.
        if (m_isClear) clearSaves(); else if (m_isSave) saveRequest();
    }

    /**
     * If doSave is true the split-wizard settings of the request are persistently stored
     */
    public void save(boolean doSave) {
         if (doSave) saveRequest();
    }

    /**
     * Loads the saved split-wizard settings (from the temporary split files) into m_vSplit vector, as long as they exist and are valid
     */
    public void load() {
        // m_vAccno is not reset here, so accession numbers are added to whatever it already holds.
        m_vSplit = new Vector<Map<String,Object>>();
        int i=0;
        // Reads split.<study>_0, _1, and so on, and stops at the first missing index. A gap
        // therefore hides every file after it.
        while (true) {  // try to load consecutive split files
            File splFile;
            try {
                splFile = tmpFile("split."+m_study+"_"+i);
            } catch (IOException ioE) {
                m_log.syslog(7, "load:"+ioE.getMessage());
                return;
            }
            if (!splFile.exists()) break;

            IMProperties split = new IMProperties();
            split.recRead(splFile.getPath());
            // A missing accno becomes the empty string here. getErrorMsg later reports it, and
            // getColorForStudyComponent colors it as an error.
            String  sTmpAccno  = split.getProperty("accno","");    // empty string accno is "ok"
            String  sTmpReport = split.getProperty("reports","false");
            String  sTmpFrom   = split.getProperty("from");
            String  sTmpTo     = split.getProperty("to");
            String  sTmpMode   = split.getProperty("mode");
            String  sTmpUIDs   = split.getProperty("uids");
            try {
                int tmpFrom = Integer.parseInt(sTmpFrom);
                int tmpTo   = Integer.parseInt(sTmpTo);
                int tmpMode = Integer.parseInt(sTmpMode);
                // A row is kept only if from is at least 1, to is not below from, mode is SERIES,
                // OBJECT or EXTRAS, and uids is present. A missing from, to or mode makes parseInt
                // throw, which ends in the same catch. For example, from=3 and to=2 is rejected.
                if (  (tmpFrom <  1) 
                	||(tmpTo<tmpFrom)
                	||((tmpMode!=SERIES && tmpMode!=OBJECT && tmpMode!=EXTRAS))
                	||(sTmpUIDs==null)) throw new Throwable();
                // valid input parameters
                Hashtable<String,Object> tmpSplit = new Hashtable<String,Object>();
                tmpSplit.put("accno",   sTmpAccno);
                tmpSplit.put("reports", sTmpReport);
                tmpSplit.put("from",    new Integer(tmpFrom));
                tmpSplit.put("to",      new Integer(tmpTo));
                tmpSplit.put("mode",    new Integer(tmpMode));
                tmpSplit.put("uids",    createHashSet(sTmpUIDs));
                m_vSplit.add(tmpSplit);
                // Each accession number is recorded once, however many rows share it.
                if (!m_vAccno.contains(sTmpAccno)) m_vAccno.add(sTmpAccno);
            } catch (Throwable t) {
                // something was wrong: delete corrupted, actual file and return any way
                splFile.delete();
                return;
            }
            ++i;
        }
    }

    /*
     * check if study is locked
     */
    public Properties isStudyLocked(IMSession iSes) {
        Properties lock = new Properties();

        // found starts as true, so if the target query throws, the ownership check below still
        // applies.
        boolean found = true;
        try {
           PreparedStatement stmt    = IMEnv.getDB().prepareStatement("select HOST from "+IMEnv.getEnv("TARGETTBL")+" where TYPE='C' or TYPE='P'");
           ResultSet         results = stmt.executeQuery();
           found = results.next();
           results.close();
        } catch (Throwable t) {}

        if (found) {
           StoreState owner = new StoreState(m_study);
           // A load failure is ignored. The attribute then defaults to "no", which yields
           // NotOwner.
           try { owner.load(); } catch (IMException imE) {}
           if (!"yes".equals(owner.getAttribute("StudyOwner","no"))) {
              lock.setProperty("NotOwner", "true");
              return lock;
           }
        }

        IMLock.lockStudy(iSes, m_study, "IsLocked", lock);
        if ("OK".equals(lock.getProperty("IMLock"))) return lock;
        return null;
    }

    /**
     * Temporarily swaps the session's regID to "#SYSTEM#" so the lock call runs under that
     * identity, then restores the caller's regID.
     */
    void systemUnlockStudy(IMSession iSes) {
        String regID     = iSes.regID;
        iSes.regID  = "#SYSTEM#";
        IMLock.lockStudy(iSes, m_study, "Unlock", new Properties());
        iSes.regID  = regID;
    }

    boolean systemLockStudy(IMSession iSes) {
        String regID  = iSes.regID;
        int    secs   = 0;
        String cMsg   = null;
        iSes.regID    = "#SYSTEM#";

        Properties lock = new Properties();

        // Uses the Break action. Success needs both a non-null return message and IMLock=OK in the
        // filled properties.
        cMsg = IMLock.lockStudy(iSes, m_study, "Break", lock);
        boolean locked = false;
        if ((cMsg != null) && ("OK".equals(lock.getProperty("IMLock")))) locked = true;

        // The caller's regID is restored before returning, so the session keeps its own identity
        // afterwards.
        iSes.regID = regID;
        return locked;
    }

    /**
     * Runs all three list methods in check mode with a null printer, only to set m_bError and
     * m_bUnknown. The null printer is never touched because each method skips output when
     * doCheckOnly is true.
     */
    public void checkSplit() throws SQLException, IOException {
        clear();
        listSeries(null, true);
        listNonImageObjects(null, true);
        listReportObjects(null, true);
    }

    /**
     * Displays splitable objects: series, images, other objects and prepares the Split action but does NOT do anything else.
     */
    public void display(JspWriter printer) throws SQLException, IOException {
        // clear() resets the counters first so the numbers shown match the from/to ranges stored
        // in the loaded rows.
        clear();
        listSeries(printer,false);
        listNonImageObjects(printer,false);
        listReportObjects(printer,false);
    }

    public boolean doSplit(IMSession iSes) throws IMGeneralException {
        // Every cOp other than Split returns false without touching the study or any files.
        if (!m_isSplit) return false;   // user didn't want to split just quit

        FileWriter fil = null;
        try {
            Connection con = IMEnv.getDB();

            // All file writing and the script launch happen only while the system lock is held. If
            // locking fails, control reaches the throw below.
            if (systemLockStudy(iSes)) {
                PreparedStatement stmt;
                ResultSet         results;
                // Writes one file per distinct accession number, named <study>_list_<i> in TMP. It
                // holds an ACCNO= line, a COPY_REPORTS= line, then one object file name per line.
                for (int i=0; i < m_vAccno.size(); ++i) {
                    String accno = m_vAccno.elementAt(i);
                    fil = new FileWriter(tmpFile(m_study+"_list_"+i));
                    fil.write("ACCNO="+accno+"\n");

                    boolean reports = false;
                    for (int j=0; j < m_vSplit.size(); ++j) {
                    	Map<?,?> map = m_vSplit.elementAt(j);
                        if (accno.equals((String)map.get("accno"))) {
                            // Because | binds tighter than ?:, this works as a running OR. The
                            // result is true if any row with this accession number has reports
                            // "true".
                            reports = reports | "true".equals(map.get("reports")) ? true : false;
                        }
                    }
                    fil.write("COPY_REPORTS="+reports+"\n");

                    // Each uid in a matching row is looked up as either an FNAME or a SERIUID. A
                    // series uid therefore expands to all files of that series, while an image or
                    // extra file name yields just itself.
                    for (int j=0; j < m_vSplit.size(); ++j) {
                    	Map<?,?> map = m_vSplit.elementAt(j);
                        if (accno.equals((String)map.get("accno"))) {
                            // Map contains object(s) of interest
                            HashSet<String> set = (HashSet<String>)map.get("uids");
                            Iterator<String>   it  = set.iterator();
                            while (it.hasNext()) {
                                String uid = it.next();
                                stmt    = con.prepareStatement(
                                          "select FNAME from "+IMEnv.getEnv("OBJECTTBL")+" where "+
                                          "STYIUID=? AND (FNAME=? OR SERIUID=?)");
                                stmt.setString(1, m_study);
                                stmt.setString(2, uid);
                                stmt.setString(3, uid);
                                results = stmt.executeQuery();
                                while (results.next()) {
                                    String fname = results.getString("FNAME");
                                    fil.write(fname+"\n");
                                }
                                results.close(); stmt.close();
                            }
                        }
                    }

                    fil.flush(); fil.close();
                }
                // The script runs with only HOME and LOG_USER in its environment and the study uid
                // as its argument. exec does not wait for it to finish.
                Runtime rt  = Runtime.getRuntime();
                String cmd[] = new String[2];
                String env[] = new String[2];
                cmd[0] = IMEnv.getEnv("CASES_HOME")+"/splitstudy.sh";
                cmd[1] = m_study;
                env[0] =  "HOME="+IMEnv.getEnv("HOME");
                // Spaces in the login are replaced, so "a b" is logged as "a_b".
                if (iSes.regID == null) env[1] = "LOG_USER=unknown"; else env[1] = "LOG_USER="+iSes.regID.replace(' ','_');
                rt.exec(cmd,env);
                // On success the study stays locked. Only the failure paths below call
                // systemUnlockStudy.
                return true;    // split study cmd called
            }
            // Reached only when systemLockStudy returned false. The message becomes the text of
            // the IMGeneralException below.
            throw new Throwable("The study could not be locked");
        } catch (SQLException sqlE) {
            // Each failure path releases the system lock, then wraps the message with the tab and
            // the Back link for the error page.
            systemUnlockStudy(iSes);
            throw new IMGeneralException(sqlE.getMessage(), m_tab, "Split Study SQL Exception", m_back);
        } catch (IOException ioE) {
            systemUnlockStudy(iSes);
            throw new IMGeneralException(ioE.getMessage(), m_tab, "Split Study IO Exception", m_back);
        } catch (Throwable gen) {
            systemUnlockStudy(iSes);
            throw new IMGeneralException(gen.getMessage(), m_tab, "Split Study Exception", m_back);
        } finally {
            if (fil != null) try { fil.close(); } catch (IOException ioE) {}
        }
    }
    
    /**
     * Builds newline-separated messages and returns null when there are none. For example, one row
     * with accession number "A" and no unassigned objects yields "At least two new study should be
     * created". The report check uses m_reportAssigned, so it is only meaningful after
     * printHeaderTable has printed the rows.
     */
    public String getErrorMsg() {
        String msg = "";
        if (m_bError)                     msg = msg+"Some objects belong to more than one study or study component\n"; 
        if (m_vAccno.indexOf("") != -1)   msg = msg+"Accession number should not be empty\n"; 
        if (!m_bUnknown && m_vAccno.size() < 2) msg = msg+"At least two new study should be created\n";
        if (!m_reportAssigned && (!m_noReportAssignment) && (m_vAccno.size() > 0)) msg = msg+"Reports are not assigned to any new studies\n";
        if ("".equals(msg)) msg = null;
        return msg;
    }

    public void printJSFunction(IMSession iSes) throws IOException {
        JspWriter cOut = iSes.out;
        // This count must match the number of rows printHeaderTable prints, because the script
        // looks up chb_copyReport_0 to n-1. It uses the same rules: the saved rows, plus one when
        // objects are unassigned outside confirm mode, plus one when there are no rows at all.
        int visibleSplitRows = m_vSplit.size();
        if ((!m_isConfirm) && m_bUnknown) visibleSplitRows++;
        if (m_vSplit.size() == 0) visibleSplitRows++;

        // copy report site effects the check-state of corresponding del-report site
        cOut.println("<script language=\"JavaScript\">");
        cOut.println("  function fixDelReports() {");
        cOut.println("    var objDelReports = document.getElementById(\"chb_delReports\");");
        cOut.println("    var isDisabled = false;");
        cOut.println("    for (var i = 0; i < "+visibleSplitRows+"; i++) {");
        cOut.println("      var tmpObj = document.getElementById(\"chb_copyReport_\"+i);");
        cOut.println("      if (tmpObj.checked == true) {");
        cOut.println("        isDisabled = true;");
        cOut.println("      }");
        cOut.println("    }");
        cOut.println("    objDelReports.disabled = isDisabled;");
        cOut.println("    if (isDisabled == true) {");
        cOut.println("      objDelReports.checked = false;");
        cOut.println("    }");
        cOut.println("  }");
        cOut.println("</script>");
        return;
    }

    public void printHeaderTable(IMSession iSes, String mainPrefNavcell) throws IOException {
        // Cleared here so the printSplitRow calls below recompute it before getErrorMsg reads it.
        m_reportAssigned   = false;
        JspWriter cOut = iSes.out;
        cOut.println("<TABLE border=1 class="+mainPrefNavcell+"><TR><TD align=\"center\">");
        
        if (m_isConfirm) cOut.println("<BR>The study will be split into the following studies:<BR><BR>");
        cOut.println("<TABLE border=0>");
        int row;
        for (row = 0; row < m_vSplit.size(); row++) printSplitRow(cOut, row, BGCLASSES[getColorForStudyComponent(row)]);
        // Outside confirm mode, unassigned objects add one blank row for a new entry. row++ gives
        // any following empty-list row the next index. For example, no saved rows plus unknown
        // objects prints rows 0 and 1.
        if ((!m_isConfirm) && m_bUnknown) printSplitRow(cOut, row++, mainPrefNavcell);
        if (m_vSplit.size() == 0) printSplitRow(cOut, row, mainPrefNavcell);
        cOut.println("</TABLE>");

        int    acs = 0;

        // acs becomes nonzero if regRights contains A or D. Only then, and outside confirm mode,
        // is the delete-reports checkbox offered.
        if (iSes.regRights.indexOf("A") != -1) acs = "A".length();
        if (iSes.regRights.indexOf("D") != -1) acs = "D".length();

        if ((!m_isConfirm) && acs > 0) {
            cOut.println("<INPUT type=\"checkbox\" name=\"cDelReports\" id=\"chb_delReports\" value=\"true\" "+(m_noReportAssignment?"CHECKED":"")+"> Delete unassigned reports");
            cOut.println("<BR>");
        }
        cOut.println("<BR>");

        if (m_isConfirm) {
        	cOut.println("Click on 'Split' to start splitting the study.<BR><BR>");
        }
        String errorMsg = getErrorMsg();
        // Newlines become <BR> so each message shows on its own line.
        if (errorMsg != null) {
           // anything that is flagged as error is displayed in red 
        	cOut.println("<font color=\"#ff0000\">"+Helper.replace(errorMsg,"\n","<BR>")+"</font><BR>");
        }

        printLinks(cOut);
        cOut.println("<BR>");
        
        if (m_bUnknown) {
        	cOut.println("<BR>To activate Split function, assign all image and report objects to a new study<BR>");
        }

        cOut.println("<BR></TD></TR></TABLE>");
        // copy report site effects the check-state of corresponding del-report site
        cOut.println("<script language=\"JavaScript\">");
        // Calls the function printJSFunction emitted, so the delete-reports checkbox starts in a
        // state consistent with the copy-report boxes just printed.
        cOut.println("  fixDelReports();");
        cOut.println("</script>");
    }


    // ##########################################################################################################################################
    // #
    // #         P R I V A T E   F U N C T I O N S
    // #
    // ##########################################################################################################################################

    private File tmpFile(String name) throws IOException {
        // Builds a path under the TMP directory. It accepts the name only if the file's canonical
        // parent is exactly that directory. For example, "split.x_0" passes, but a name like "a/b"
        // resolves to TMP/a and throws IOException. This keeps study uids taken from the request
        // inside TMP.
        String tmp    = IMEnv.getEnv("TMP");
        File   file   = new File(tmp+"/"+name);
        File   base   = new File(tmp+"/").getCanonicalFile();
        File   parent = file.getCanonicalFile().getParentFile();
        if (!base.equals(parent)) throw new IOException("Invalid file name: "+name);
        return file;
    }

    /**
     * Deletes split.<study>_0, _1, and so on, up to the first missing index. Files after a gap are
     * left in place.
     */
    private void clearSaves() {
        int i = 0;
        while (true) {
            File splFile;
            try {
                splFile = tmpFile("split."+m_study+"_"+i);
            } catch (IOException ioE) {
                m_log.syslog(7, "clearSaves:"+ioE.getMessage());
                break;
            }
            if (!splFile.exists()) break;
            splFile.delete();
            ++i;
        }
    }

    /**
     * Walks splitMode0, splitMode1, and so on, and stops at the first value that is not Series,
     * Object or Extras, such as "None" or a missing field. Later rows are not saved.
     */
    private void saveRequest() {
        int i = 0;
        while (true) {
            if ("Series".equals(m_request.getParameter("splitMode"+i)))      saveSplit(SERIES, i);
            else if ("Object".equals(m_request.getParameter("splitMode"+i))) saveSplit(OBJECT,  i);
            else if ("Extras".equals(m_request.getParameter("splitMode"+i))) saveSplit(EXTRAS,  i);
            else break;
            ++i;
        }
    }

    /**
     * Writes row cmdId to split.<study>_<cmdId>, so the file index equals the form row index. Rows
     * that fail the checks below write no file, leaving a gap where load() will stop.
     */
    private void saveSplit(int mode, int cmdId) {
        int start, end;
        start = end = -1;
        // -1 marks an unparsable or missing number, because the parse failure is only logged.
        try {
            start = Integer.parseInt(m_request.getParameter("from"+cmdId));
            end   = Integer.parseInt(m_request.getParameter("to"+cmdId));
        } catch (Throwable t){
            m_log.syslog(7, "saveSplit:"+t.getMessage());
        }
        if (start == -1 || end == -1 || start > end) {
            m_log.syslog(7, "saveSplit:invalid value(s):from="+start+",to="+end);
            return;
        }
        // Maps the typed numbers back to ids through the hidden fields. For example, mode SERIES
        // with from 2 to 3 collects the values of S2 and S3, which are the SERIUIDs listSeries
        // printed.
        HashSet<String> uidset = fillSet(mode, start, end);
        if (uidset.isEmpty()) {
            m_log.syslog(7, "saveSplit:UID(s) missing");
            return;
        }
        IMProperties split = new IMProperties();
        split.setProperty("from", ""+start);
        split.setProperty("to",   ""+end);
        split.setProperty("mode", ""+mode);
        String tmpAccno = m_request.getParameter("accno"+cmdId);
        if (tmpAccno == null ) tmpAccno = "";
        split.setProperty("accno", tmpAccno);
        String tmpReports = m_request.getParameter("reports"+cmdId);
        if (tmpReports == null) tmpReports = "false";
        split.setProperty("reports",tmpReports);
        StringBuffer UIDList = new StringBuffer();
        Iterator<String> it = uidset.iterator();
        while (it.hasNext()) {
            UIDList.append(" "+it.next());
        }
        // The set is known to be non-empty here, so the builder holds at least one leading space
        // for substring(1) to drop.
        split.setProperty("uids", UIDList.substring(1)); // first entry (index 0) is space charater, skip it
        String splPath;
        try {
            splPath = tmpFile("split."+m_study+"_"+cmdId).getPath();
        } catch (IOException ioE) {
            m_log.syslog(7, "saveSplit:"+ioE.getMessage());
            return;
        }
        split.recWrite(splPath);
        m_log.syslog(7, "splitFile created:"+splPath);
    }

    /**
     * The S, O and X prefixes match the hidden field names the list methods print. Numbers in the
     * range that have no field return null and are skipped.
     */
    private HashSet<String> fillSet(int mode, int start, int end) {
        HashSet<String> set = new HashSet<String>();
        if ((mode != SERIES) && (mode != OBJECT) && (mode != EXTRAS)) return set;
        String pre = null;
        switch (mode) {
        case SERIES:  pre = "S"; break;
        case OBJECT:  pre = "O"; break;
        case EXTRAS:  pre = "X"; break;
        default:
            return set;
        }
        if (start <= end) {
            for (int i = start; i <= end; ++i) {
               String tmp = m_request.getParameter(pre+i);
               if (null != tmp) set.add(tmp);
            }
        }
        return set;
    }

    /**
     * Splits on whitespace, which reverses the space-joined list that saveSplit writes.
     */
    private HashSet<String> createHashSet(String src) {
        HashSet<String> set = new HashSet<String>();
        StringTokenizer t   = new StringTokenizer(src);
        while (t.hasMoreTokens()) set.add(t.nextToken());
        return set;
    }

    // ##########################################################################################################################################
    // #
    // #         L I S T   -   F U N C T I O N S
    // #
    // ##########################################################################################################################################
    private void listSeries(JspWriter printer, boolean doCheckOnly) throws SQLException, IOException {
        PreparedStatement stmt    = IMEnv.getDB().prepareStatement(
            "SELECT SERNUMBER,SERIUID, COUNT(*) as CNT from Dcobject WHERE STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0"+
            " GROUP BY SERNUMBER,SERIUID ORDER BY SERNUMBER,SERIUID");
        stmt.setString(1, m_study);
        ResultSet         results = stmt.executeQuery();
        while (results.next()) {
            String SERIUID = results.getString("SERIUID");
            int    CNT     = results.getInt("CNT");

            // check study wil be 0..CSTUDYMAX if documents belong to the same series and study, -1 if they are unknown, -2 if more than one study
            int series_study  = getStudyFor(SERIES, SERIUID);
            if (!doCheckOnly) {
                printer.println("<HR>");
                // The hidden S<n> field carries the SERIUID, so fillSet can resolve a typed series
                // range. It is omitted in confirm mode.
                if (!m_isConfirm) printHidden(printer, "S"+m_sernumber, SERIUID);
                printer.println("<center><h3>Series "+m_sernumber+" ("+SERIUID+")<BR>"+
                                     "Images "+m_objnumber+" - "+(m_objnumber+CNT-1)+"</h3></center>");
            }
            // Called in check mode too, because the per-object error and unknown flags are set
            // inside it.
            listImageObjects(printer, SERIUID, series_study, doCheckOnly);
            ++m_sernumber;
        }
        results.close();
    }

    private void listImageObjects(JspWriter printer, String SERIUID, int series_study, boolean doCheckOnly) throws SQLException, IOException {
        // Consecutive objects in the same study component share one colored table. A change of
        // component closes the table and opens a new one. Unassigned objects print outside any
        // table. For example, components 0, 0, -1, 1 give table 0 with two objects, one plain
        // object, then table 1.
        int lastStudy = UNKNOWN_STUDY; // do not start color table if it is UNKNOWN(-1), so initialize with 0 is not suitable
        int colTabOpened = 0; // 1 while a color table is open
        PreparedStatement stmt    =
            IMEnv.getDB().prepareStatement("SELECT IMNUMBER,FNAME,IROWS,ICOLUMNS,NOOFFRAMES,SOPCLUID from Dcobject WHERE STYIUID=? AND SERIUID=?"+
                                        " ORDER BY IMNUMBER,FNAME");
        stmt.setString(1, m_study);
        stmt.setString(2, SERIUID);
        ResultSet results = stmt.executeQuery();
        while (results.next()) {
            String FNAME = results.getString("FNAME");
            
            int study_byName = getStudyFor(OBJECT, FNAME);
            // series in error -> error; series and object both assigned -> error;
            // only series assigned -> study of the series; otherwise the object's own assignment
            if (series_study == ERROR_STUDY) {
                study_byName = ERROR_STUDY;            
            } else if ((series_study != UNKNOWN_STUDY) && (study_byName != UNKNOWN_STUDY)) {
                study_byName = ERROR_STUDY;
            } else if ((series_study >= 0) && (study_byName == UNKNOWN_STUDY)) {
                study_byName = series_study;
            }
            if (study_byName == ERROR_STUDY) {
                m_bError  = true;
            } else if (study_byName == UNKNOWN_STUDY) {
                m_bUnknown  = true;                
            }
            // In check mode the counters are not advanced, which is harmless because checkSplit
            // only needs the flags.
            if (doCheckOnly) continue;
            
            int frames = results.getInt("NOOFFRAMES");
            int columns= results.getInt("ICOLUMNS");
            int rows   = results.getInt("IROWS");

            String smallFNAME = FNAME.replace('.','_');
            if ((study_byName != lastStudy) && (colTabOpened != 0)) {
               colTabOpened = 0;
               printEndColorTable(printer);
            }
            if ((study_byName != UNKNOWN_STUDY) && (colTabOpened == 0)) {
               colTabOpened = 1;
               printStartColorTable(printer, study_byName);
            }

            if (frames > 1) {
                printer.println("<BR>"+
                "<h4>Image "+m_objnumber+"("+FNAME+") :"+"<BR>"+
                "Frames: "+m_frmnumber+" - "+(m_frmnumber+frames-1)+"</h4>");
            }

            // The hidden O<n> field carries FNAME, so an image range typed in the form maps back
            // to file names.
            if (!m_isConfirm) printHidden(printer, "O"+m_objnumber, FNAME);

            // The thumbnail fits a 64x64 box while keeping its aspect ratio. For example, 512
            // columns by 1024 rows gives a ratio of 0.5, so w=32 and h=64.
            int w = 64;
            int h = 64;
            float ratio = (float)columns/(float)rows;
            if (ratio < 1) w = (int)((float)w  * ratio);
            if (ratio > 1) h = (int)((float)h  / ratio);
            // Prints one thumbnail link per frame, named FNAME_1 to FNAME_n. The frame counter
            // runs on across images.
            for (int i=1; i <= frames; ++i) {
                String frame = FNAME+"_"+Integer.toString(i);
                String displayframejsfct = "FullWindow_( \'"+FNAME+"\', \'"+i+"\', \'"+smallFNAME+"\',\'"+columns+"\', \'"+rows+"\' );";
                String displayframetxt   = "Series "+m_sernumber+", Image "+m_objnumber+", Frame "+m_frmnumber;
                String displayframeadd   = "src=\"frame.jsp?f="+m_study+"/"+frame+".64x64w.jpg\" width=\""+w+"\" height=\""+h+"\"";
                printObjectLink(printer, displayframejsfct, displayframetxt, displayframeadd);
                ++m_frmnumber;
            }
            lastStudy = study_byName;
            ++m_objnumber;
        }
        results.close();
        // Closes the last colored table if one is still open after the final object.
        if (colTabOpened != 0) printEndColorTable(printer);
    }
    
    /**
     * Lists objects with zero rows or columns, except the three SOP classes that listReportObjects
     * shows. They are numbered X1, X2, and so on within this call, and each one is colored by its
     * component like the images.
     */
    private void listNonImageObjects(JspWriter printer, boolean doCheckOnly) throws SQLException, IOException {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(
             "SELECT DISTINCT IMNUMBER, FNAME, SOPCLUID from Dcobject WHERE STYIUID=? AND "+
                             "(IROWS=0 OR ICOLUMNS=0) AND SOPCLUID NOT IN "+
             "('1.2.826.0.1.3680043.2.93.1.0.1', '1.2.826.0.1.3680043.2.93.1.0.2', '1.2.840.10008.5.1.4.1.1.88.11')"+
             " ORDER BY SOPCLUID,IMNUMBER,FNAME");
        stmt.setString(1, m_study);
        ResultSet results = stmt.executeQuery();
        int lastStudy = UNKNOWN_STUDY; // do not start color table if it is UNKNOWN(-1), so initialize with 0 is not suitable
        int i=1;
        int colTabOpened = 0; // 1 while a color table is open
        // The first row is fetched up front so the section heading prints only when at least one
        // object exists.
        boolean moreRecords = results.next();
        if (!moreRecords) {
           results.close();
           return;
        }
        if (!doCheckOnly) printer.println("<BR><HR><CENTER><H3>Non image objects</H3></CENTER><BR>");
        while (moreRecords) {
            String FNAME       = results.getString("FNAME");
            // With mode EXTRAS, getStudyFor checks every saved row whatever that row's mode is.
            int study_byName = getStudyFor(EXTRAS, FNAME);
            if (study_byName == ERROR_STUDY) m_bError = true; else if (study_byName == UNKNOWN_STUDY) m_bUnknown = true;
            if (doCheckOnly) {
               moreRecords = results.next();
               continue;
            }
            String smallFNAME  = FNAME.replace('.','_');

            // classify the object by its file name prefix
            String type = "unrecognized file";
            // The type text depends only on the file name prefix.
            if      (FNAME.startsWith("PSg")) type = "presentation state file";
            else if (FNAME.startsWith("SR"))  type = "3rd party structured report file";

            if ((study_byName != lastStudy) && (colTabOpened != 0)) {
               colTabOpened = 0;
               printEndColorTable(printer);
            }
            if ((study_byName != UNKNOWN_STUDY) && (colTabOpened == 0)) {
               colTabOpened = 1;
               printStartColorTable(printer, study_byName);
            }
            String displayObjJSfct = "FullWindow_( \'"+FNAME+"\', \'0\', \'"+smallFNAME+"\', \'0\', \'0\' );";
            String displayObjTxt   = "Non image object "+i+"; "+type;
            String displayObjAdd   = "src=\"art/doc.gif\" width=\"24\" height=\"32\"";
            // The hidden X<i> field is printed in every mode here, carrying FNAME for
            // fillSet(EXTRAS).
            printHidden(printer, "X"+i, FNAME);
            printObjectLink(printer, displayObjJSfct, displayObjTxt, displayObjAdd);
            printer.println("<BR>");
 
            lastStudy     = study_byName;
            moreRecords   = results.next();
            ++i;
        }
        if (colTabOpened != 0) printEndColorTable(printer);
        results.close();
    }

    /**
     * Shows report objects of the three listed SOP classes. In check mode it only walks the rows
     * and sets no flags, so reports never affect m_bError or m_bUnknown.
     */
    private void listReportObjects(JspWriter printer, boolean doCheckOnly) throws SQLException, IOException {
        PreparedStatement stmt    = IMEnv.getDB().prepareStatement(
            "SELECT DISTINCT IMNUMBER, FNAME, SOPCLUID from Dcobject WHERE STYIUID=? AND (IROWS=0 OR ICOLUMNS=0)"+
            " AND SOPCLUID IN ('1.2.826.0.1.3680043.2.93.1.0.1', '1.2.826.0.1.3680043.2.93.1.0.2', '1.2.840.10008.5.1.4.1.1.88.11')"+
            " ORDER BY SOPCLUID,IMNUMBER,FNAME");
        stmt.setString(1, m_study);
        ResultSet results = stmt.executeQuery();
        int i=1;
        boolean moreRecords = results.next();
        if (!moreRecords) {
           results.close();
           return;
        }
        if (!doCheckOnly) printer.println("<BR><HR><CENTER><H3>Report objects</H3></CENTER><BR>");
        while (moreRecords) {
            String FNAME   = results.getString("FNAME");
            if (doCheckOnly) {
               moreRecords = results.next();
               continue;
            }
            String SOPCLUID    = results.getString("SOPCLUID");
            String IMNUMBER    = results.getString("IMNUMBER");
            String smallFNAME  = FNAME.replace('.','_');
            String type        = "doc.gif";
            String txt         = "info file";
            boolean    showBR  = true;
            // The icon and text are chosen by SOP classes configured in the environment, and
            // otherwise by an SR name prefix. Structured report links print no <BR>, so
            // consecutive ones stay on one line.
            if (SOPCLUID.equals(IMEnv.getEnv("PBREPORT_SOPCLASS"))) {
               txt  = "study info file";
            } else if (SOPCLUID.equals(IMEnv.getEnv("PBDICTATION_SOPCLASS"))) {
               type = "dict.gif";
               txt  = "dictation file";
            } else if (FNAME.startsWith("SR")) {
                txt  = "structured report file";
                if (IMNUMBER != null) txt += " #"+IMNUMBER;
                showBR = false;
            }
    
            String displayObjJSfct = "FullWindow_( \'"+FNAME+"\', \'0\', \'"+smallFNAME+"\', \'0\', \'0\' );";
            String displayObjTxt   = "Report "+i+"; "+txt;
            String displayObjAdd   = "src=\"art/"+type+"\" width=\"24\" height=\"32\"";
            printObjectLink(printer, displayObjJSfct, displayObjTxt, displayObjAdd);
            if (showBR) printer.println("<BR>");
    
            moreRecords   = results.next();
            ++i;
        }
        results.close();
    }
    
    
    // ##########################################################################################################################################
    // #
    // #         H E L P E R   -   F U N C T I O N S
    // #
    // ##########################################################################################################################################
    private int getColorFor(int i) {
        // Component indices wrap over the five pastel classes. For example, index 6 gives 6 % 5 =
        // 1, which is BgPastel2.
        if (i == UNKNOWN_STUDY) return CUNKNOWN;
        if (i == ERROR_STUDY) return CERROR;
        return i % CSTUDYMAX;
    }

    /**
     * Colors a split row by its accession number's component. An empty or unknown accession
     * number, or a cmdId outside m_vSplit, yields CERROR.
     */
    private int getColorForStudyComponent(int cmdId) {
        try {
        	Map<?,?> map = m_vSplit.elementAt(cmdId);
            String accno = (String)map.get("accno");
            int    idx   = m_vAccno.indexOf(accno);
            if (("".equals(accno)) || (idx == -1)) return CERROR; else return getColorFor(idx);
        } catch (Throwable t) {
            return CERROR;
        }
    }

    /**
     * Finds the study component (index of the accession number) a given object or series is assigned to
     * by the split wizard settings.
     * @param mode SERIES | OBJECT | EXTRAS
     * @param id   FNAME for OBJECTS and EXTRAS, SERIUID for SERIES
     * @return index of the study component, -1 if the id is not assigned, -2 if it is assigned more than once
     */
    private int getStudyFor(int mode, String id) {
        // Before load() has run, every id counts as unassigned.
        if (m_vSplit == null)  return UNKNOWN_STUDY;
        int    retval   = UNKNOWN_STUDY;
        String retAccno = null;
        for (int i = 0; i < m_vSplit.size(); ++i) {
        	Map<?,?>  map     = m_vSplit.elementAt(i);
            Integer   tmpMode = (Integer)map.get("mode");
            // A row matches if the id is in its uid set and, for SERIES or OBJECT, the row's mode
            // is the same. A second matching row returns ERROR_STUDY at once, even when both rows
            // name the same accession number.
            if ((mode == EXTRAS) || (tmpMode != null && tmpMode.intValue() == mode)) {
                HashSet<?> modeCtrl = (HashSet<?>)map.get("uids");
                if ((modeCtrl != null) && (modeCtrl.contains(id))) {
                    if (retval != UNKNOWN_STUDY) return ERROR_STUDY;
                    retAccno = (String)map.get("accno");
                    retval   = i;
                }
            }
        }
        // Converts the row index to the accession number's component index. For example, with rows
        // A, B, A and the id only in row 2, it returns the index of A, which is 0.
        if (retAccno != null) return (m_vAccno.indexOf(retAccno)); // retval needs to return study component
        return(retval);
    }    
   
    
    // ##########################################################################################################################################
    // #
    // #         !!!!!!    F U N C T I O N S   W I T H   H T M L   R E N D E N D E R I N G
    // #             -->   ONLY FUNCTIONS FOR PACKAGING REPEATED CONTENT
    // #             --> IF LAYOUT NEEDS TO BE CHANGED FUNCTIONS BELOW MAY NEED TO BE CHANGED TOO
    // #
    // ##########################################################################################################################################
    final int SERIES       = 0;
    final int OBJECT       = 1;
    final int EXTRAS       = 2;
    /**
     * Indices into BGCLASSES. CSTUDYMAX is the number of pastel classes and the modulus used in
     * getColorFor. CUNKNOWN and CERROR occupy the two slots after them.
     */
    final int CSTUDY1      = 0;
    final int CSTUDY2      = 1;
    final int CSTUDY3      = 2;
    final int CSTUDY4      = 3;
    final int CSTUDY5      = 4;
    final int CSTUDYMAX    = 5;
    final int CUNKNOWN     = 5;
    final int CERROR       = 6;

    /**
     * Negative so they never clash with a component index, which is 0 or more.
     */
    final int ERROR_STUDY   = -2;
    final int UNKNOWN_STUDY = -1;

    String[]BGCLASSES      = null;

    /**
     * The study value may be a component index or one of the negative markers. getColorFor maps
     * both kinds to a BGCLASSES slot.
     */
    private void printStartColorTable(JspWriter cOut, int study) throws IOException {
        int color = getColorFor(study);
        cOut.println("<table border=0 cellpadding=2 cellspacing=2 class="+BGCLASSES[color]+"><TR><TD><BR>");
    }

    private void printEndColorTable(JspWriter cOut) throws IOException {
        cOut.println("</TD></TR></table>");
    }

    /**
     * Writes the name and value unescaped into the page. The S, O and X names printed by the list
     * methods are the ones fillSet reads back.
     */
    private void printHidden(JspWriter cOut, String n, String v) throws IOException {
        cOut.println("<INPUT TYPE=\"HIDDEN\" NAME=\""+n+"\" VALUE=\""+v+"\">");
    }

    /**
     * The description appears both as the status bar text on hover and as the image alt text.
     */
    private void printObjectLink(JspWriter cOut, String displayObjJSfct, String displayObjTxt, String displayObjAdd) throws IOException {
        cOut.println("<A href=\"JavaScript:"+displayObjJSfct+"\" "+
                       "onMouseOver=\"window.status='"+displayObjTxt+" '; return true;\">"+
                     "<IMG "+displayObjAdd+" alt=\""+displayObjTxt+"\" border=0></A>");
    }

    /**
     * A cmdId beyond m_vSplit leaves mapCmd null, so a blank row is printed for a new entry. The
     * field names end in cmdId, which is how saveRequest and saveSplit read the row back.
     */
    private void printSplitRow(JspWriter cOut, int cmdId, String bgClass) throws IOException {
        Map<?,?> mapCmd = null;
        try {
            mapCmd = m_vSplit.elementAt(cmdId);
        } catch (Throwable t) {}

        String tmpAccno = "";
        String tmpReport = "false";
        String tmpFrom  = "";
        String tmpTo    = "";
        int    tmpMode  = -1;

        if (mapCmd != null) {
        	tmpAccno = (String)mapCmd.get("accno");
        	tmpReport= (String)mapCmd.get("reports");
            Integer modeTmp = (Integer)mapCmd.get("from");
            if (modeTmp != null) tmpFrom = modeTmp.toString();
            modeTmp         = (Integer)mapCmd.get("to");
            if (modeTmp != null) tmpTo   = modeTmp.toString();
            modeTmp         = (Integer)mapCmd.get("mode");
            if (modeTmp != null) tmpMode = modeTmp.intValue();
        }

        String selSeries   = "";
        String selImages   = "";
        String selExtras   = "";
        String cmdTxt      = "";

        if      (tmpMode == SERIES)  { selSeries = " selected"; cmdTxt = "Series"; }
        else if (tmpMode == OBJECT)  { selImages = " selected"; cmdTxt = "Images"; }
        else if (tmpMode == EXTRAS)  { selExtras = " selected"; cmdTxt = "NonImages"; }
        else tmpMode =  -1; // value needs to be recognizable for invalid mode

        cOut.println("<TR class="+bgClass+"><TD>");
        if (m_isConfirm) {
        	cOut.print("Copy "+cmdTxt+" from "+tmpFrom+" to "+tmpTo+" into study with Accession Number "+Helper.htmlEncode(tmpAccno) +
        			" Copy Reports: " + Helper.htmlEncode(tmpReport));
        } else {
            cOut.println("Copy ");
            cOut.println("<SELECT NAME=\"splitMode"+cmdId+"\">");
            if (tmpMode == -1) cOut.println("<OPTION VALUE=\"None\"> ------");
            cOut.println("<OPTION VALUE=\"Series\""+selSeries+"> Series");
            cOut.println("<OPTION VALUE=\"Object\""+selImages+"> Images");
            cOut.println("<OPTION VALUE=\"Extras\""+selExtras+"> NonImages");
            cOut.println("</SELECT>");
            cOut.println(" from ");
            cOut.println("<INPUT TYPE=TEXT NAME=\"from"+cmdId+"\" size=5 maxlength=5 value=\""+tmpFrom+"\">");
            cOut.println(" to ");
            cOut.println("<INPUT TYPE=TEXT NAME=\"to"+cmdId+"\" size=5 maxlength=5 value=\""+tmpTo+"\">");
            cOut.println(" into study with Accession Number ");
            cOut.println("<INPUT TYPE=TEXT NAME=\"accno"+cmdId+"\" value=\""+Helper.htmlEncode(tmpAccno)+"\">");
            cOut.println(" Copy Reports <INPUT TYPE=\"CHECKBOX\" NAME=\"reports"+cmdId+"\" "+"id=\"chb_copyReport_"+cmdId+"\" VALUE=\"true\""+ ("true".equals(tmpReport)?" CHECKED":"") + " onClick=\"fixDelReports();\">");
        }
        cOut.println("</TD></TR>");
        // Any row with reports "true" marks reports as assigned for getErrorMsg.
        if ("true".equals(tmpReport)) {
        	m_reportAssigned = true;
        }
    }

    /**
     * Outside confirm mode, the Split button submits 'Confirm', and only when there are no errors
     * and no unassigned objects. Otherwise a disabled button is shown. In confirm mode, Split
     * submits 'Split', which doSplit acts on.
     */
    private void printLinks(JspWriter cOut) throws IOException {
        String call = "javascript:doSubmit(self.document.splitform,";
        if (m_isConfirm) {
        	cOut.println("<a href=\""+call+"'Split');\"><script language=\"JavaScript\">getButton(\"Split\", \"\")</script></a>");
        	cOut.println("<a href=\""+call+"'Refresh');\"><script language=\"JavaScript\">getButton(\"Edit\", \"\")</script></a>");
        } else {
        	cOut.println("<a href=\""+call+"'Save');\"><script language=\"JavaScript\">getButton(\"Apply\", \"\")</script></a>");
        	cOut.println("<a href=\""+call+"'Clear');\"><script language=\"JavaScript\">getButton(\"Clear\", \"\")</script></a>");
            // offer split button only if there is no error
        	if ((getErrorMsg()==null)&&(!m_bUnknown)) {
        		cOut.println("<a href=\""+call+"'Confirm');\"><script language=\"JavaScript\">getButton(\"Split\", \"\")</script></a>");
        	} else {
        		cOut.println("<script language=\"JavaScript\">getButton(\"Split.d\", \"\")</script>");
        	}
        }
        cOut.println("<a href=\""+Helper.htmlEncode(m_back)+"\"><script language=\"JavaScript\">getButton(\"BacktoList\", \"\")</script></a>");
    }
    
}
