/*
 * Registers one stored DICOM object of a study in the database. It parses and checks the file,
 * inserts or updates the object row and the study row, and recounts study totals from the object
 * table. It then runs follow-up work that depends on the object type: report rows and status, PbR
 * status, or moving processed image output. A caller constructs an instance, which loads the
 * study's StoreState and works out the sender type, then calls registerDicomFile, and must call
 * cleanup afterwards, even after an exception. Column lists come from createQueries as Key/Val/Set
 * fragments per table, which the insert and update methods splice into SQL. Static helpers
 * recompute study status and totals for other callers, and startDcreg either registers inline or
 * queues a task.
 */
package mellevex.dicom;

import mellevex.dcprocessing.AutoCorrection;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.StudyToolbox;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeBRDS;
import mellevex.types.enumeration.IMTypeni;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.Lock;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/** 
 * Register a DICOM file.
 *
 */
public class RegisterDicomFile {

    /**
     * createUpdateStudyOnObjectTbl picks the study's minimum SOP instance UID first from images of
     * any other class, and falls back to images of this class only when there are none.
     */
    final static String SecondaryCapturedSOPClassUID = "1.2.840.10008.5.1.4.1.1.7";

    // syslog priorities
    static final int LOG_ERR = 3;
    static final int LOG_INFO = 6;
    private static final int LOG_DEBUG = 7;

    /**
     * Study instance UID; parseDicomFile requires the file's (0020,000D) value to equal it, so it
     * can stand in for the file's study UID in later WHERE clauses.
     */
    String m_study;
    String m_file;
    /**
     * Sender ID in the form "ip:aetitle". isImport splits it at the first colon, and getIpType
     * looks it up as an ID in TARGETTBL; null means not an import and sender type "D".
     */
    String m_receivedFrom;
    String m_ipType;
    String m_user;
    /**
     * These three flags pick the log description in createLogEntries, checked in the order
     * reindex, retrieve, import.
     */
    boolean m_isReindex;
    boolean m_isImport;
    boolean m_isRetrieve;
    /**
     * Set only by parseDicomFile and released by cleanup; every later step reads values from it
     * through getValueForDbName.
     */
    DicomFile m_dicomFile;
    /**
     * Loaded once in the constructor; supplies ProcessMode, Retrieved, FromQR, Folder and the
     * source study used for shortcut studies.
     */
    StoreState m_storestate;
    String m_studyDir;
    /**
     * Held only around the database writes in registerDicomFile; each exit path of that block
     * releases it and sets it back to null.
     */
    Lock m_lock;
    /**
     * Set by updateStudy when study-level fields were rewritten on a study that is its own source;
     * registerDicomFile then re-registers the objects of studies that point to it.
     */
    boolean m_updateShortcuts;

    /**
     * The general logger takes diagnostics; the operational logger takes the fixed-format
     * "INFO/ERROR OBJECT/STUDY" lines.
     */
    public static Syslog m_genLogger;
    public static Syslog m_operLogger;
    static {
        m_genLogger = new Syslog("dcreg", 0, IMEnv.getEnv("LOG_FACILITY"));
        m_operLogger = new Syslog("dcreg", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
    }

    /**
     * Makes parseDicomFile run at most once per instance.
     */
    private boolean m_isParsed;

    /**
     * The SQL error code that the constant's name marks as a duplicate-key insert. The insert
     * methods treat it as "row already exists" and switch to an update.
     */
    static final int ER_DUP_ENTRY = 1062;
    /**
     * Columns that createQueries must never emit, per table type. These study columns are set
     * explicitly by insertStudy, updateStudy, updateMainStatus or createUpdateStudyOnObjectTbl,
     * and FNAME is bound as a parameter, so emitting them would duplicate columns in the generated
     * statements.
     */
    static Map<String, Set<String>> m_hashDontSet = null;
    static {
        m_hashDontSet = new Hashtable<String, Set<String>>();
        Set<String> dcstudyFields = new HashSet<String>();
        dcstudyFields.add("MAINST");
        dcstudyFields.add("RETRIEVED");
        dcstudyFields.add("REPORTST");
        dcstudyFields.add("MINSOPIUID");
        dcstudyFields.add("NUMOFOBJ");
        dcstudyFields.add("NUMOFIMG");
        dcstudyFields.add("SUMSIZE");
        dcstudyFields.add("NUMOFSER");
        dcstudyFields.add("MODALITY");
        dcstudyFields.add("FOLDER");
        dcstudyFields.add("NORMALST");
        dcstudyFields.add("THERAD");
        dcstudyFields.add("SBIRADS");
        HashSet<String> dcobjectFields = new HashSet<String>();
        dcobjectFields.add("FNAME");
        m_hashDontSet.put("Dcstudy", dcstudyFields);
        m_hashDontSet.put("Dcobject", dcobjectFields);
    }

    // last path component of CASES_HOME
    private static final String CASES;
    static {
	// Keeps the text after the last slash, e.g. "/srv/app/cases" gives "cases"; a value with no
	// slash is used whole. startDcreg uses it as the class prefix of the queued task.
	String casesHome = IMEnv.getEnv("CASES_HOME");
	int slash = casesHome.lastIndexOf('/');
	if (slash != -1) casesHome = casesHome.substring(slash + 1);
	CASES = casesHome;
    }

    /**
     * Tables without an entry in the map exclude nothing.
     */
    static private boolean isDontSet(String type, String name) {
	Set<String> ds = m_hashDontSet.get(type);
	if (null != ds) return ds.contains(name);
	return false;
    }

    /**
     * Marks the study as logged with the file .info/logged. createNewFile returns true only for
     * the caller that creates the file, so the study_inserted line is written once per study. If
     * the directory cannot be made, createNewFile throws, and createLogEntries treats that as "no
     * log".
     */
    private static synchronized boolean needLog(String studyDir)
	throws IOException
    {
	String dname = studyDir + "/.info";
	File dir = new File(dname);
	if (!dir.exists()) dir.mkdir();
	File file = new File(dname + "/logged");
	return file.createNewFile();
    }

    /** Constructor.
     */
    public RegisterDicomFile(String studyIuid, String fileName, String receivedFrom, 
			     String user, boolean isReindex) 
	throws SQLException, IMException
    {
	m_study = studyIuid;
	m_file = fileName;
	m_receivedFrom = receivedFrom;
	// "system" is the placeholder that checkAndReadUserFile later replaces with the user stored in
	// the study's .info/user file.
	m_user = (user==null) ? "system" : user;
	m_isReindex = isReindex;

	m_dicomFile = null;
	m_lock = null;
	m_updateShortcuts = false;
	m_storestate = new StoreState(m_study);
	m_storestate.load();
	m_studyDir = null;
	// isImport and getIpType read m_receivedFrom, so they must run after it is assigned; getIpType
	// runs a query and can throw SQLException out of the constructor.
	m_isImport = isImport();
	m_ipType = getIpType();
	m_isRetrieve = "yes".equals(m_storestate.getAttribute("Retrieved"));
	m_isParsed = false;
    }

    /**
     * Resolved once and cached, so later calls return the first location even if the repository
     * mapping changes.
     */
    String getStudyDir() {
	if (m_studyDir == null) {
	    m_studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
	}
	return m_studyDir;
    }

    boolean isImport() {
        if (m_receivedFrom == null) return false;
        try {
            int p = m_receivedFrom.indexOf(":");
            if (p == -1) return false;
            String ip = m_receivedFrom.substring(0, p);
            String ae = m_receivedFrom.substring(p+1);
            String hisae = IMEnv.getConfigProperty(IMEnv.getEnv("DICOM_VAR") + "/pb-scp.cfg", "AE_TITLE", IMEnv.getEnv("DICOM_AE_TITLE"));
            return ip.equals(IMEnv.getEnv("SERVERIP")) && ae.equals(hisae);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Falls back to "D" when there is no sender or no matching TARGETTBL row. registerDicomFile
     * runs auto-correction only for type "D".
     */
    String getIpType()
	throws SQLException
    {
	String ipType = "D";
	if (m_receivedFrom == null) return ipType;
	PreparedStatement stmt = IMEnv.getDB().prepareStatement("select TYPE from " +
							IMEnv.getEnv("TARGETTBL") +
							" where ID=?");
	stmt.setString(1, m_receivedFrom);
	ResultSet rs = stmt.executeQuery();
	if (rs.next()) {
	    ipType = rs.getString("TYPE");
	}
	rs.close();
	stmt.close();
	return ipType;
    }

    /** cleanup: Call in the end (even in the case of exception)
     */
    public void cleanup() {
	// Both resources are released and set to null, so calling cleanup again, or after a failed
	// parse, does nothing more.
	if (m_lock != null) {
	    m_lock.unlock();
	    m_lock = null;
	}
	if (m_dicomFile != null) {
	    m_dicomFile.cleanup();
	    m_dicomFile = null;
	}
    }

    /** Parse the Dicom file.
     */
    void parseDicomFile()
	throws RegisterException
    {
	if (m_isParsed) return;
	// The process mode stored for the study wins; the ProcessMode entry in self.rec, default
	// "Process", applies only when the study has none.
	String ctrlConf = IMEnv.getEnv("CONF") + "/self.rec";
	String pmDef = IMEnv.getConfigProperty(ctrlConf, "ProcessMode", "Process");
	String pm = m_storestate.getAttribute("ProcessMode", pmDef);
	// A deleted study stops registration with code 0, which startDcreg treats as success.
	if ("Deleted".equals(pm)) {
	    throw new RegisterException(0, m_genLogger, "The study is in Deleted state: " + m_study + " [" + m_file + "]");
	}
	// Only in "Process" mode does the parser get an output directory; in other modes outdir stays
	// null and is passed to parse as such.
	boolean isProcess = "Process".equals(pm);

	String studyDir = getStudyDir();
	String dcFile = studyDir + "/" + m_file;
	if (!(new File(studyDir)).exists()) {
	    throw new RegisterException(-1, m_genLogger,
					"Study directory does not exist: " + m_study);
	}
	if (! (new File(dcFile)).exists()) {
            throw new RegisterException(-1, m_genLogger,
                                        "DICOM object does not exist: " + m_file);
	}
	String outdir = null;
        if (isProcess) {
	    // The millisecond time plus a counter keeps the name unique between concurrent
	    // registrations. The directory is kept on success so that postRegister can move it into
	    // the processed area for image objects.
	    outdir = IMEnv.getEnv("IMAGE_TMP") + "/" + System.currentTimeMillis() + "." + Helper.getCounter();
	    new File(outdir).mkdir();
        }
	DicomParser dp = new DicomParser(dcFile);
	boolean res;
	try {
	    // Every failure from here down removes outdir before throwing, so a rejected object leaves
	    // no temporary output behind.
	    res = dp.parse(outdir);
	} catch (Throwable t) {
	    Helper.removeDirectoryRecursively(outdir);
	    throw new RegisterException(1, m_genLogger, "Error parsing DICOM file: " + dcFile + " outdir: " + outdir + "[" + t.toString() + "]");
	}
	if (!res) {
	    Helper.removeDirectoryRecursively(outdir);
	    throw new RegisterException(1, m_genLogger, "Error reading DICOM file: " + dcFile + " outdir: " + outdir);
	}
	// Requires the SOP Instance UID (0008,0018). Failures from this check onwards carry negative
	// codes and are written to the operational logger in its field format.
	if (null == dp.getDataset().getElementValue(0x08, 0x18)) {
	    Helper.removeDirectoryRecursively(outdir);
	    throw new RegisterException(-4, m_operLogger,
	    	"ERROR OBJECT dcreg system " + m_file + " " + m_study + " - - - - - - - - - SOP_IUID_is_missing");
	}
        // The Study Instance UID (0020,000D) must be present and equal to the study being
        // registered; otherwise the object would be counted under the wrong study.
        String myStudy = dp.getDataset().getElementValue(0x20, 0x0d);
	if (null == myStudy) {
	    Helper.removeDirectoryRecursively(outdir);
	    throw new RegisterException(-5, m_operLogger,
                "ERROR OBJECT dcreg system " + m_file + " " + m_study + " - - - - - - - - - Study_IUID_is_missing");
	}
        else if (!myStudy.equals(m_study)) {
	    Helper.removeDirectoryRecursively(outdir);
	    throw new RegisterException(-6, m_operLogger,
                    "ERROR OBJECT dcreg system " + m_file + " " + m_study + " - - - - - - - - - Study_IUID_mismatch_" + myStudy);
	}

	// The SOP Class UID (0008,0016) is required; the object table's SOPCLUID filters in
	// createUpdateStudyOnObjectTbl and createStudyUpdateFromDicom rely on it.
	if (null == dp.getDataset().getElementValue(0x08, 0x16)) {
	    Helper.removeDirectoryRecursively(outdir);
	    throw new RegisterException(-4, m_operLogger,
	    	"ERROR OBJECT dcreg system " + m_file + " " + m_study + " - - - - - - - - - SOP_CLASS_UID_is_missing");
	}

	// The factory picks the DicomFile subclass, and the instanceof checks throughout this class
	// branch on that choice.
	m_dicomFile = DicomFile.createDicomFile(dp);
	m_isParsed = true;
    }

    boolean checkAndStartConversion()
    {
	// Applies only to PbR and PbD objects, and only when PBR_CURRENT_VERSION is set. The version
	// comes from private element (f215,1010), with "---" when the element is absent.
	boolean isPbR = m_dicomFile instanceof PbRDicomFile;
	boolean isPbD = m_dicomFile instanceof PbDDicomFile;
	if (!isPbR && !isPbD) return false;
	String cv = IMEnv.getEnv("PBR_CURRENT_VERSION");
	if (cv == null) return false;
	String version = m_dicomFile.getDicomParser().getDataset().getElementValue(0xf215, 0x1010, "---");
	if (version.equals(cv)) return false;
	// When the versions differ, runs convertreport.sh -S <study> -d, adding -f for PbD (five
	// arguments instead of four). Returning true makes registerDicomFile stop with code 0 without
	// writing to the database.
	String args[] = new String[isPbD ? 5 : 4];
	String envs[] = new String[1];
	args[0] = IMEnv.getEnv("SR_HOME") + "/convertreport.sh";
	args[1] = "-S";
	args[2] = m_study;
	args[3] = "-d";
	if (isPbD) args[4] = "-f";
	envs[0] = "HOME=" + IMEnv.getEnv("HOME");
	m_genLogger.syslog(LOG_DEBUG, "convertreport.sh " + args[2] + "[ " + args.length + " ]");
	Helper.runCommandEx(args, envs);
	return true;
    }

    /** createQueries; Creates a set of sql queries
     */
    static Properties createQueries(DataExtractor dataExtractor, Set<String> types, Set<String> exceptionNames)
	throws SQLException
    {
	Properties qs = new Properties();
	dataExtractor.calcTheDateTime();
	StringBuffer inlist = new StringBuffer();
	for (String type : types) {
	    // Builds ",'Dcstudy','Dcobject'", and substring(1) drops the first comma. An empty set
	    // would leave "IN ()" and make the query fail, so types must not be empty.
	    inlist.append(",'").append(type).append("'");
	}
	PreparedStatement stmt = IMEnv.getDB().prepareStatement(
	    "SELECT f.COLID, f.DBNAME, f.MAXLEN, f.VR, t.LEN, t.DBTYPE, TABLENAME from " +
	    IMEnv.getEnv("FIELDSTBL") + " as f natural join Dctables, Dctypes as t WHERE TABLENAME IN (" +
	    inlist.substring(1) + ") AND f.VR=t.VR");
	ResultSet rs = stmt.executeQuery();
	while (rs.next()) {
	    String colId = rs.getString("COLID");
	    String dbName = rs.getString("DBNAME");
	    String dbType = rs.getString("DBTYPE");
	    String vr = rs.getString("VR");
	    String tableName = rs.getString("TABLENAME");
	    if (!types.contains(tableName)) continue;
	    if (isDontSet(tableName, dbName)) continue;
	    if (exceptionNames != null && exceptionNames.contains(dbName)) continue;
	    int len = rs.getInt("LEN");
	    int maxLen = rs.getInt("MAXLEN");
	    // A positive MAXLEN narrower than the type length wins: LEN 64 with MAXLEN 16 truncates to
	    // 16.
	    if (maxLen > 0 && maxLen < len) len = maxLen;
	    String value = dataExtractor.getValueForDbName(dbName);
	    // Missing values become '' for character columns and 0 for all others; an empty string on
	    // an INT column also becomes 0, so numeric columns never get an empty literal.
	    if (null == value) {
		value = (dbType.indexOf("CHAR") > -1) ? "" : "0";
	    } else if ("".equalsIgnoreCase(value) && dbType.indexOf("INT") > -1) {
		value = "0"; // 0 instead of empty values
	    }
	    value = IMType.getTypeFor(colId, vr).convertSQL(value);
	    String quoteChar = "";
	    // Character values are truncated first and then escaped, backslashes before quotes, so the
	    // inserted escapes are not doubled: O'Brien becomes O\'Brien. Non-character values go into
	    // the SQL unquoted and as they are.
	    if (dbType.indexOf("CHAR") > -1) {
		quoteChar = "\'";
		if (value.length() > len) value = value.substring(0, len);
		value = Helper.replace(value, "\\", "\\\\");
		value = Helper.replace(value, "'", "\\'");
	    }
	    // Appends to whatever this table already has, so the column order follows the result set
	    // order.
	    String setq = qs.getProperty("Set" + tableName, "") + "," + dbName + "=" + quoteChar + value + quoteChar;
	    String valq = qs.getProperty("Val" + tableName, "") + "," + quoteChar + value + quoteChar;
	    String keyq = qs.getProperty("Key" + tableName, "") + "," + dbName;
	    qs.setProperty("Set" + tableName, setq);
	    qs.setProperty("Val" + tableName, valq);
	    qs.setProperty("Key" + tableName, keyq);
	}
	rs.close();
	stmt.close();
	return qs;
    }

    private PreparedStatement prepareObjectUpdate(String updateQ)
	throws SQLException
    {
	// The three bindings match the placeholders of updateQ in order: FNAME, then SOPIUID and
	// STYIUID in the WHERE clause. m_study is used as STYIUID because parseDicomFile checked that
	// it equals the file's study UID.
	PreparedStatement stmt = IMEnv.getDB().prepareStatement(updateQ);
	stmt.setString(1, m_file);
	stmt.setString(2, m_dicomFile.getValueForDbName("SOPIUID"));
	stmt.setString(3, m_study);
	return stmt;
    }

    /** Insert/update OBJECT table
     */
    private boolean insertUpdateObject(Properties qs)
	throws RegisterException
    {
	// Code 1 when the object has no SOP instance UID; without it, the WHERE clause of the update
	// path would match nothing.
	if (m_dicomFile.getValueForDbName("SOPIUID") == null) {
	    throw new RegisterException(1);
	}
	String objTable = IMEnv.getEnv("OBJECTTBL");
	// FNAME is always the first column and placeholder, and the table's comma-prefixed fragments
	// follow it, e.g. "(FNAME,SOPIUID,...) VALUES (?,'1.2...',...)".
	String insertQ = "INSERT INTO " + objTable + " (FNAME" +
	    qs.getProperty("Key" + objTable, "") +
	    ") VALUES (?" +
	    qs.getProperty("Val" + objTable, "") + ")";
	String updateQ = "UPDATE " + IMEnv.getEnv("OBJECTTBL") + " SET FNAME=? " +
	    qs.getProperty("Set" + objTable, "") +
	    " WHERE SOPIUID=?" +
	    " and STYIUID=?";
	PreparedStatement insertStmt = null;
	try {
	    insertStmt = IMEnv.getDB().prepareStatement(insertQ);
	    insertStmt.setString(1, m_file);
	    // If the insert reports no row, the row is updated instead. Returns true only for a newly
	    // inserted row, which also creates the OBJECTFILE reference for study/file held by
	    // "database".
	    int rc = insertStmt.executeUpdate();
	    insertStmt.close();
	    if (rc == 0) {
		PreparedStatement updateStmt = prepareObjectUpdate(updateQ);
		updateStmt.executeUpdate();
		updateStmt.close();
		return false;
	    } else {
		ReferenceCounter.createReference("OBJECTFILE", m_study + "/" + m_file, "database");
	    }
	    return true;
	} catch (SQLException e) {
	    try {
		if (insertStmt != null) insertStmt.close();
	    } catch (SQLException e2) { }
	    // A duplicate key means the object was registered before, so it is updated and false is
	    // returned. Any other SQL error is code 10, and a failed update is code 11.
	    if (e.getErrorCode() != ER_DUP_ENTRY) {
		throw new RegisterException(10, m_genLogger,
		 "EXCEPTION (insert object): " +  Helper.throwable2String(e));
	    }
	    try {
		m_genLogger.syslog(LOG_DEBUG, updateQ);
		PreparedStatement updateStmt = prepareObjectUpdate(updateQ);
		updateStmt.executeUpdate();
		updateStmt.close();
		return false;
	    } catch (SQLException e1) {
		throw new RegisterException(11, m_genLogger,
		  "EXCEPTION (update object): " +  Helper.throwable2String(e1));
	    }
	}
    }

    /** Main method of Dcreg
     *   @return          Zero; errors are thrown as RegisterException
     */
    public int registerDicomFile()
	throws RegisterException
    {
	ResultSet rs;
	int errCode = 0;
	Properties qs;
	m_genLogger.syslog(LOG_DEBUG, "NEW RegisterDicomfile started");

	// Obsoleted ?
	File trashfile = new File(IMEnv.getEnv("TMP") + "/nuked." + m_study);
	// A marker file TMP/nuked.<study> stops registration with code 0, before the file is even
	// parsed.
	if (trashfile.exists()) {
	    throw new RegisterException(0, m_genLogger, 
		"The study has been nuked/obsoleted [" + m_study + "/" + m_file + "]");
	}

	parseDicomFile();

	if (m_dicomFile == null) {
	    throw new RegisterException(1, m_genLogger, "0 The dicomfile object is null");
	}
	// A conversion in progress ends this run with code 0 before any lock or database write.
	if (checkAndStartConversion()) {
	    m_genLogger.syslog(LOG_INFO, "Conversion started [" + m_study + "/" + m_file + "]");
	    throw new RegisterException(0);
	} 
	// The lock is per file name, with a distinct owner string per call. A null result from lock
	// means it was not obtained, which gives code 6.
	m_lock = new Lock("o_" + m_file, "dcreg" + Helper.getCounter());
	if (m_lock.lock(50L) == null) {
	    throw new RegisterException(6, m_genLogger, 
		"Could not lock o_" + m_file);
	}

	boolean isNewStudy = false;
	try {
	    rs = null;
	    if (m_dicomFile == null) {
		m_lock.unlock();
		m_lock = null;
		throw new RegisterException(1, m_genLogger, "2 The dicomfile object is null");
	    }

	    try {
		Set<String> types = new HashSet<String>();
		types.add("Dcstudy");
		types.add("Dcobject");
		// Builds study and object fragments from this single file; a null result gives code 8
		// after releasing the lock.
		qs = createQueries(new SingleFileDataExtractor(m_dicomFile, m_storestate), types, null);
		if (qs == null) {
		    m_lock.unlock();
		    m_lock = null;
		    throw new RegisterException(8);
		}
	    } catch (SQLException e) {
		m_lock.unlock();
		m_lock = null;
		throw new RegisterException(10,
                                    m_genLogger, "EXCEPTION: " + e.toString());
	    }

	    // The object row is written before the study is recounted, so the totals in updateStudy
	    // include this object. insertStudy returns true only when it created the study row, which
	    // later controls logging and auto-correction.
	    insertUpdateObject(qs);
	    isNewStudy = insertStudy(qs);
	    try {
		updateStudy();
	    } catch (RegisterException e) {
		m_lock.unlock();
		m_lock = null;
		throw new RegisterException(13);
	    } catch (SQLException e) {
		m_lock.unlock();
		m_lock = null;
		throw new RegisterException(14, 
                    m_genLogger, "EXCEPTION (update study): " + e.toString());
	    }
	    try {
		StudyToolbox.adjustChangedState(m_dicomFile.getValueForDbName("STYIUID"));
	    } catch (SQLException e) {
		m_lock.unlock();
		m_lock = null;
		throw new RegisterException(15,
                    m_genLogger, "EXCEPTION (update study state): " + e.toString());
	    }

	} catch (RegisterException re) {
	    if (m_lock != null) {
		m_lock.unlock();
		m_lock = null;
	    }
	    throw re;
	} catch (Throwable t) {
	    if (m_lock != null) {
		m_lock.unlock();
		m_lock = null;
	    }
	    throw new RegisterException(16,
                    m_genLogger, "Uncought EXCEPTION: " + Helper.throwable2String(t));
	} 

	// The lock covers only the database writes above; logging, completion checks,
	// post-registration and synchronization run without it.
	if (m_lock != null) {
	    m_lock.unlock();
	    m_lock = null;
	}

	// checkCompleted runs only when createLogEntries wrote a STUDY line, that is once per study,
	// not once per object.
	boolean isLoggedOper = createLogEntries(isNewStudy);

	try {
	    if (0 == errCode && isLoggedOper) checkCompleted();
	} catch (RegisterException e) {
	    throw new RegisterException(101,
                    m_genLogger, "EXCEPTION in checkCompleted():" + e.toString());
	}

	// postRegister updates report tables and status, or moves image output, after the object and
	// study rows exist.
	postRegister();	    

	// Auto-correction runs only for a newly created study from a type "D" sender and never for
	// order objects. MODALITY is replaced by the object's OMODALITY ("-" if missing) before the
	// properties are passed on. Its errors are logged and do not fail registration.
	if (isNewStudy && "D".equals(m_ipType) && !(m_dicomFile instanceof OrderDicomFile) && "D".equals(m_ipType)) {
	    m_genLogger.syslog(LOG_DEBUG, " getMatchingStudy ");
	    try {
		Properties p = m_dicomFile.toProperties();
		p.setProperty("MODALITY", p.getProperty("OMODALITY", "-"));
		AutoCorrection.correctStudy(p);
	    } catch (Throwable e) {
		m_genLogger.syslog(LOG_ERR, "EXCEPTION: " + e.toString());
	    }
	}

	try {
	    boolean isOrder = (m_dicomFile instanceof OrderDicomFile);
	    // Starts study synchronization when DotcomConfig.isParentDbOnly holds; order objects are
	    // included only when there are several clusters.
	    if (0==errCode && DotcomConfig.isParentDbOnly() &&
		(!isOrder || DotcomConfig.hasMultipleClusters())) {
		StudySynchronizer.startTask(m_study, false);
	    }
	} catch (IMException ie) {
            throw new RegisterException(102,
                    m_genLogger, "IMException in DotcomConfig: " + ie.toString());
	}
	// Set by updateStudy; re-registers the shortcut studies' objects so that they take up the
	// changed study fields.
	if (m_updateShortcuts) {
	    try {
		updateShortcuts();
	    } catch (SQLException e) {
                throw new RegisterException(103,
                    m_genLogger, "IMException in updateShortcuts: " + e.toString());
	    }
	}
	m_genLogger.syslog(LOG_DEBUG, "NEW RegisterDicomfile finished");
	return errCode;
    }
    
    /**
     * The expression ITYPE='REPORT' sorts as 0 or 1, so rows of other types come before REPORT
     * rows, and within each group the highest INTID comes first. If that author is null or empty,
     * NAMEOFPHREAD from the study row is used. The result is never null; it is "" when neither
     * source has a value.
     */
    static String calcTheRad(String studyuid) throws SQLException
    {
	String ret = null;
	PreparedStatement stmt = IMEnv.getDB().prepareStatement("select IAUTHOR from " +
	    IMEnv.getEnv("REPORTTBL") + " where STYIUID=?" +
	    " ORDER BY ITYPE='REPORT', INTID desc");
	stmt.setString(1, studyuid);
	ResultSet rs = stmt.executeQuery();
	if (rs.next()) {
	    ret = rs.getString("IAUTHOR");
	}
	rs.close();
	stmt.close();
	if (null == ret || "".equals(ret)) {
	    // There is no report any longer, get it from study record
	    stmt = IMEnv.getDB().prepareStatement("select NAMEOFPHREAD from " +
		IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
	    stmt.setString(1, studyuid);
	    rs = stmt.executeQuery();
	    if (rs.next()) ret = rs.getString("NAMEOFPHREAD");
	    rs.close();
	    stmt.close();
	}
	if (null == ret) ret = "";
	return ret;
    }

    boolean updateMainStatus()
    {
	int imost = 0;
	try {
	    // A missing or non-numeric MAINST gives 0, which the static variant treats as "no fallback
	    // status".
	    imost = Integer.parseInt(m_dicomFile.getValueForDbName("MAINST"));
	} catch (Throwable t) { }
	// -1 tells the static variant not to set REPORTST; only report objects pass a real report
	// status.
	int reportst = -1;
	if (m_dicomFile instanceof ReportDicomFile) {
	    reportst = ((ReportDicomFile)m_dicomFile).getReportStatus();
	}
	return updateMainStatus(this.m_study, m_storestate.getSourceStudy(true), reportst, imost);
    }

    /**
     * Recomputes from the report table alone: the study is its own source, there is no fallback
     * main status and REPORTST is left unchanged.
     */
    public static boolean updateStudyOnReportTable(String study) {
        return updateMainStatus(study, null, -1, 0);
    }

    /**
     * Synchronized on the class, so concurrent recomputations in one JVM are serialized. Report
     * rows are read from the source study, and the results are written to the study and to every
     * row whose SRCSTUDY is that study. SQL errors are logged and give false, which postRegister
     * turns into code 16.
     */
    private static synchronized boolean updateMainStatus(String study, String src, int reportst, int mainst)
    {
	try {
	    int minst = 0;

	    if (src == null) src = study;
	    PreparedStatement stmt = IMEnv.getDB().prepareStatement(
		"select distinct ISTATUS from " +
		IMEnv.getEnv("REPORTTBL") + " where STYIUID=?");
	    stmt.setString(1, src);
	    ResultSet rs = stmt.executeQuery();
	    // The first status read is taken as it is, and after that only smaller positive values
	    // replace it. For converted statuses 3, 1, 5 the result is 1. Without report rows, or if
	    // all statuses are 0, the passed main status is used.
	    while (rs.next()) {
		int thisone =  ReportDicomFile.convertStatusId(rs.getString("ISTATUS"));
		if (minst == 0) {
		    minst = thisone;
		} else if (0 < thisone && thisone < minst) {
		    minst = thisone;
		}
	    }
	    rs.close();
	    stmt.close();	    
	    // no report status: use the given main status
	    if (minst == 0) minst = mainst;

	    stmt = IMEnv.getDB().prepareStatement(
		"select distinct INORMALST from " +
		IMEnv.getEnv("REPORTTBL") + " where STYIUID=?");
	    stmt.setString(1, src);
	    rs = stmt.executeQuery();
	    String normalst = "UNKNOWN";
	    // first() positions on the first row and next() then walks the remaining rows, folding
	    // each one in with getMinNormalityStatus. "UNKNOWN" is used when there are no rows, and
	    // the result is stored as its numeric form.
	    if (rs.first()) {
		normalst = rs.getString("INORMALST");
	    }
	    while (rs.next()) {
		normalst = IMTypeni.getMinNormalityStatus(normalst, rs.getString("INORMALST"));
	    }
	    rs.close();
	    stmt.close();
	    normalst = ""+IMTypeni.getNumeric(normalst);

	    Vector<String> brs = new Vector<String>();
	    stmt = IMEnv.getDB().prepareStatement(
		"select RBIRADS from " +
		IMEnv.getEnv("REPORTTBL") + " where STYIUID=? order by ITYPE desc, SOPIUID");
	    stmt.setString(1, src);
	    rs = stmt.executeQuery();
	    while (rs.next()) {
		String str = rs.getString("RBIRADS");
		// Null values become "-" so that each report keeps its place in the list that cummulate
		// combines; the ORDER BY fixes that order.
		if (str == null) str = "-";
		brs.add(str);
	    }
	    rs.close();
	    stmt.close();

	    // The radiologist name is computed from the study itself, not from the source study.
	    String rad = calcTheRad(study);

	    StringBuffer setq = new StringBuffer();
	    setq.append(" set MAINST=").append(minst);
            setq.append(",NORMALST='").append(normalst).append("'");
	    setq.append(",THERAD='").append(Helper.sqlEncode(rad)).append("'");
	    // A shortcut study (study differs from src) with no report status of its own takes
	    // REPORTST from the source study's row.
	    if (reportst == -1 && !study.equals(src)) {
		stmt = IMEnv.getDB().prepareStatement(
		    "select REPORTST from " +
		    IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
		stmt.setString(1, src);
		rs = stmt.executeQuery();
		if (rs.next()) reportst = rs.getInt("REPORTST");
		rs.close();
		stmt.close();
	    }
	    if (-1 != reportst) setq.append(",REPORTST=").append(reportst);
	    setq.append(",SBIRADS='").append(Helper.sqlEncode(IMTypeBRDS.cummulate(brs))).append("'");
	    m_genLogger.syslog(LOG_DEBUG, "Report Update query: UPDATE " + 
			       IMEnv.getEnv("STUDYTBL") + setq.toString() +
			       " where STYIUID='" + study + "'");
	    PreparedStatement updStmt = IMEnv.getDB().prepareStatement(
		"UPDATE " + IMEnv.getEnv("STUDYTBL") + setq.toString() +
		" where STYIUID=? or SRCSTUDY=?");
	    updStmt.setString(1, study);
	    updStmt.setString(2, study);
	    updStmt.executeUpdate();
	    updStmt.close();
	} catch (SQLException e) {
	    m_genLogger.syslog(LOG_ERR, "EXCEPTION in updateMainStatus(): " +
			       Helper.throwable2String(e));
	    return false;
	}
	return true;
    }

    private void updateReportTable()
	throws RegisterException, ClassCastException
    {
	ReportDicomFile rdf = (ReportDicomFile) m_dicomFile;
	int noInter = rdf.getNumberOfInterpretations();
	// The item position returned here is restored after the loop, so later readers of the report
	// see the position they expect.
	int savePos = rdf.setCurrentItem(1);
	String resUid = rdf.getValueForDbName("SOPIUID");
	boolean delRes = true;

	// A results record with no interpretations is stored as one row through interpretation 0, and
	// that row is kept.
	if (resUid != null && noInter == 0) {
	    updateInterpretation(0);
	    delRes = false;
	}

	for(int i=0;i<noInter;i++) {
	    updateInterpretation(i);
	}
	rdf.setCurrentItem(savePos);
	// with interpretations present, delete the RESULTS record in the REPORT table
	if (resUid != null && delRes) {
	    try {
		PreparedStatement delStmt = IMEnv.getDB().prepareStatement(
		      "delete from " + IMEnv.getEnv("REPORTTBL") +
		      " where ITYPE='RESULTS'" + " and RESIUID=?");
		delStmt.setString(1, resUid);
		delStmt.executeUpdate();
		delStmt.close();
	    } catch (SQLException e) { }
	}
    }

    private void updateInterpretation(int interp)
	throws RegisterException, ClassCastException
    {
	ReportDicomFile rdf = (ReportDicomFile) m_dicomFile;
	// Selects interpretation number interp, so SOPIUID and the Dcreport fragments below are read
	// from that item.
	rdf.setCurrentItem(2, interp);
	String resUid = rdf.getValueForDbName("SOPIUID");
	Properties qs = null;
	try {
	    Set<String> types = new HashSet<String>();
	    types.add("Dcreport");
	    qs = createQueries(new SingleFileDataExtractor(rdf, m_storestate), types, null);
	} catch (SQLException e) {
	    throw new RegisterException(15,
                    m_genLogger, "SQL Exception in createQueries: " + e.toString());
	}

	if (qs == null) {
	    throw new RegisterException(15, m_genLogger, 
                                        "interpretation Queries are null");
	}

	String keyq = qs.getProperty("KeyDcreport", ""); // starting with a comma!
	String valq = qs.getProperty("ValDcreport", "");
	String setq = qs.getProperty("SetDcreport", "");

	// Strips the leading commas, e.g. ",SOPIUID,ISTATUS" becomes "SOPIUID,ISTATUS", because here
	// the fragments form the whole column list.
	if (keyq.length() > 0) keyq = keyq.substring(1);
	if (valq.length() > 0) valq = valq.substring(1);
	if (keyq.length() > 0) setq = setq.substring(1);
 
	String ins_query = "INSERT INTO " + IMEnv.getEnv("REPORTTBL") +
	    " (" + keyq + ") VALUES (" + valq + ")";
	String upd_query = "UPDATE " + IMEnv.getEnv("REPORTTBL") + " SET " + setq + " WHERE SOPIUID=?";

	boolean ok = false;
	PreparedStatement insertStmt = null;
	// A successful insert is followed by the update as well. A duplicate key skips straight to the
	// update, and other errors are code 16; a failed update after a duplicate is code 17.
	try {
	    insertStmt = IMEnv.getDB().prepareStatement(ins_query);
	    insertStmt.executeUpdate();
	    insertStmt.close();
	    PreparedStatement updateStmt = IMEnv.getDB().prepareStatement(upd_query);
	    updateStmt.setString(1, resUid);
	    updateStmt.executeUpdate();
	    updateStmt.close();
	    ok = true;
	} catch (SQLException e) {
	    try {
		if (insertStmt != null) insertStmt.close();
	    } catch (SQLException e2) { }
	    if (e.getErrorCode() != ER_DUP_ENTRY) {
                throw new RegisterException(16, m_genLogger, 
					"EXCEPTION (report insert/update)" +  e.toString());
	    }
            if (!ok) {
                try {
                    PreparedStatement updateStmt = IMEnv.getDB().prepareStatement(upd_query);
                    updateStmt.setString(1, resUid);
                    updateStmt.executeUpdate();
                    updateStmt.close();
                } catch (SQLException e1) {
                    throw new RegisterException(17, m_genLogger, 
					    "EXCEPTION (report insert/update)" +  e1.toString());
		}
	    }
	}
    }


    private void postRegister() 
	throws RegisterException
    {
	// Branches are checked in this order, so an object matching several types takes the first one.
	// PbR objects only need the study status recomputed.
	if (m_dicomFile instanceof PbRDicomFile) {
	    if (!updateMainStatus()) throw new RegisterException(16);
	} else if (m_dicomFile instanceof ReportDicomFile) {
	    updateReportTable();
	    if (!updateMainStatus()) throw new RegisterException(16);

	    // After a report changes, .ima files in the processed directory are deleted, as are cached
	    // .jpg files whose names contain "r". Missing directories are skipped.
	    String dir = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, m_study);
	    String dirc = RepositoryHandler.getLocation(RepositoryHandler.CACHE, m_study);

	    if ( dir != null ) {
		File srcdir = new File(dir);
		File list[] = srcdir.listFiles(new FilterNames(".ima",0));
		if (list != null)
		    for (int i=0; i< list.length; i++)
			list[i].delete();
	    }
	    if ( dirc != null ) {
		File srcdirc = new File(dirc);
		File listc[] = srcdirc.listFiles(new FilterNames(".jpg",2));
		if (listc != null)
		    for (int i=0; i< listc.length; i++)
			if (-1 != listc[i].getName().indexOf("r"))
			    listc[i].delete();
	    }
	} else if (m_dicomFile instanceof ImageDicomFile) {
	    // Only image objects parsed in "Process" mode have a temporary output directory; its
	    // contents are moved into the processed area for this file.
	    String tmpdir = m_dicomFile.getDicomParser().getOutputDirectory();
	    if (tmpdir != null) {
		ImageDicomFile.moveTemp2Processed(m_study, m_file, new File(tmpdir));
	    }
	}
    }


    /**
     * "-" stands in for missing values so that the space-separated log fields stay aligned.
     */
    private String getValue(String key) { // used just by createLogEntries function
	String value = m_dicomFile.getValueForDbName(key);
	return (null==value) ? "-" : value;
    }


    private synchronized void updateStudy()
	throws SQLException, RegisterException
    {
	String sopiuid = m_dicomFile.getValueForDbName("SOPIUID");
	// Code 40 when the object has no SOP instance UID.
	if (m_study != null && sopiuid != null) {

	    StringBuffer minIuid = new StringBuffer();
	    String setq = "";
	    String src = m_storestate.getSourceStudy(true);
	    // Recounts the source study from the object table and returns its minimum SOP instance UID
	    // through minIuid.
	    String statq = createUpdateStudyOnObjectTbl(src, minIuid);
	    m_genLogger.syslog(LOG_DEBUG, "MIN SOP I UID='" + minIuid.toString() + "'");

	    // Patient and study fields are copied from an image only when that image is the study's
	    // chosen minimum SOP instance, so the study row follows one fixed representative image.
	    boolean canPatCor = m_dicomFile instanceof ImageDicomFile;
	    canPatCor = canPatCor && minIuid.toString().equals(sopiuid);

	    if (m_dicomFile instanceof PbMDicomFile ||
		m_dicomFile instanceof PbRDicomFile ||
		canPatCor)
	    {
		m_genLogger.syslog(LOG_DEBUG, "createStudyUpdateFromDicom() : " + canPatCor);
		// The fragment starts with a comma; substring(1) below removes it when the statement is
		// built.
		setq = setq +  createStudyUpdateFromDicom();
		m_updateShortcuts = m_study.equals(src);
	    }


            String rcvstatq = "";
            String recvDate = m_dicomFile.getValueForDbName("RCVDATE");
            String recvTime = m_dicomFile.getValueForDbName("RCVTIME");
            // Receive date and time are set only when a date exists; a missing time is stored as
            // "". They are bound as parameters, not quoted into the SQL.
            if (null != recvDate && !"".equals(recvDate)) {
                if (recvTime == null) recvTime = "";
                rcvstatq = ",RCVDATE=?, RCVTIME=?";
            }

            Vector<String> setParams = new Vector<String>();
            // Only the representative image overwrites the receive date and time; PbM/PbR objects
            // fill them below only when they are empty.
            if (canPatCor) {
                setq = setq + rcvstatq;
                if (!"".equals(rcvstatq)) {
                    setParams.add(recvDate);
                    setParams.add(recvTime);
                }
            }

	    String fjson = m_storestate.getAttribute("Folder", "");
	    // A Folder value from StoreState is always written, even when no other study fields
	    // change.
	    if (!"".equals(fjson)) {
		setq = setq + ",FOLDER=?";
		setParams.add(fjson);
	    }

	    if (!"".equals(setq)) {
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(
		    "update " + IMEnv.getEnv("STUDYTBL") +
		    " set " + setq.substring(1) +
		    " where STYIUID=?");
		// Parameters are bound in the order their placeholders were appended, and the study UID
		// takes the last index.
		int idx = 1;
		for (String p : setParams) stmt.setString(idx++, p);
		stmt.setString(idx, m_study);
		stmt.executeUpdate();
		stmt.close();
	    }

	    if (null != statq && !"".equals(statq)) {
		// The recounted totals go to every row whose SRCSTUDY is the source study, which includes
		// shortcut studies.
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(
		    "update " + IMEnv.getEnv("STUDYTBL") + " set " +
		    statq + " where SRCSTUDY=?");
		stmt.setString(1, src);
		stmt.executeUpdate();
		stmt.close();
	    }

	    if ((m_dicomFile instanceof PbMDicomFile ||
		m_dicomFile instanceof PbRDicomFile) && !"".equals(rcvstatq))
            {
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                    "update " + IMEnv.getEnv("STUDYTBL") + " set " +
                    rcvstatq.substring(1) +
                    " where STYIUID=? and (RCVDATE='' OR RCVDATE IS NULL)");
                stmt.setString(1, recvDate);
                stmt.setString(2, recvTime);
                stmt.setString(3, m_study);
                stmt.executeUpdate();
                stmt.close();
            }
	} else {
	    throw new RegisterException(40, m_genLogger,
		"BAD dataset");
	}
    }


    boolean insertStudy(Properties qs)
	throws RegisterException
    {
        boolean ok = false;
	// RETRIEVED is "yes" when either the Retrieved or the FromQR attribute is "yes".
	boolean isRetrieved = "yes".equals(m_storestate.getAttribute("Retrieved")) ||
                              "yes".equals(m_storestate.getAttribute("FromQR"));

	String mainst = m_dicomFile.getValueForDbName("MAINST");
	String minsopiuid = m_dicomFile.getValueForDbName("MINSOPIUID");
	String fjson = m_storestate.getAttribute("Folder", "");
	String tbl = IMEnv.getEnv("STUDYTBL");
	String keyq = qs.getProperty("Key" + tbl, "");
	// substring(1) needs a non-empty fragment, so createQueries must have produced at least one
	// study column. Totals start at 0 because updateStudy recounts them right after.
	keyq = keyq.substring(1);
	keyq = keyq + ",MAINST,MINSOPIUID,NUMOFOBJ,NUMOFIMG,SUMSIZE,NUMOFSER,RETRIEVED,FOLDER";
	String valq = qs.getProperty("Val" + tbl, "");
	valq = valq.substring(1);
	// The Val fragment holds literal values, not placeholders, so the four ? here are parameters 1
	// to 4: e.g. ",'x',0" becomes "'x',0,?,?,0,0,0,0,?,?".
	valq = valq + ",?,?,0,0,0,0,?,?";
	String query = "INSERT INTO " + tbl +
	    " ("+keyq+") VALUES ("+valq+")";
	m_genLogger.syslog(LOG_DEBUG, "STUDY insert query was: " + query);

	PreparedStatement stmt = null;
	try {
	    stmt = IMEnv.getDB().prepareStatement(query);
	    stmt.setString(1, mainst);
	    stmt.setString(2, String.valueOf(minsopiuid));
	    stmt.setString(3, isRetrieved ? "yes" : "no");
	    stmt.setString(4, fjson);
	    // True only when exactly one row was inserted. A duplicate key means the study already
	    // exists and gives false; other errors are code 12. The STUDYDB reference is added only
	    // for a new row.
	    ok = 1 == stmt.executeUpdate();
	    stmt.close();
	} catch (SQLException e) {
	    try {
		if (stmt != null) stmt.close();
	    } catch (SQLException e2) { }
	    if (e.getErrorCode() != ER_DUP_ENTRY) {
		throw new RegisterException(12, m_genLogger,
		  "EXCEPTION (insert study): " + e.toString() + query);
	    }
	}
	if (ok) ReferenceCounter.addReference("STUDYDB", m_study, "database");
	return ok;
    }

    private String logEscape(String in)
    {
	in = Helper.URLEncode(in);
	return ("".equals(in)) ? "-" : in;
    }

    private boolean createLogEntries(boolean isNewStudy)
    {
	boolean isDone = false;

	String description, kind;
	String annex1 = "-";
	String annex2 = "-";
	kind = "image"; // This tells, this is not a report

	description = "acquire";
	if (this.m_isReindex) description = "reindex";
	else if (this.m_isRetrieve) description = "retrieve";
	else if (this.m_isImport) description = "import";
	String pname = getValue("PNAME");
	// Spaces become underscores so that the patient name stays one field in the log line.
	pname = pname.replace(' ', '_');
	String size = getValue("SIZE");
	String modal = logEscape(getValue("OMODALITY"));
	String user = this.m_user;
        if (user == null || user.length() == 0) user = "system";
        String DBextra = logEscape(getValue("PID"));
        DBextra = DBextra + " " + logEscape(getValue("ACCNO"));
        DBextra = DBextra + " " + logEscape(getValue("THEDATE"));
        DBextra = DBextra + " " + logEscape(getValue("INSTNAME"));
        DBextra = DBextra + " " + logEscape(getValue("STYDESCR"));

	// Outside retrieval, a STUDY line is written only for image objects and only the first time
	// for the study, using the needLog marker. During retrieval it is written whenever this call
	// created the study row.
	if (!m_isRetrieve) {
	    // we only log for image file objects
	    if (m_dicomFile instanceof ImageDicomFile) {
		boolean needLog = false;
		try {
		    needLog = needLog(getStudyDir());
		} catch (IOException e) { }

		if (needLog) {
		    description = m_isReindex ? "reindex" : m_isImport ? "import" : "acquire";
		    // A "system" user is replaced once by the name stored in the study's .info/user file;
		    // the OBJECT line below still uses m_user.
		    user = this.checkAndReadUserFile(this.m_study, user);
		    m_operLogger.syslog(LOG_INFO,
			"INFO STUDY " + description + " " + user + " " + m_file + " " + m_study + " " + pname + " " + modal + " - - - - - - - study_inserted " + DBextra);
		    isDone = true;
		}
	    }
	} else if (isNewStudy) {
	    m_operLogger.syslog(LOG_INFO,
		"INFO STUDY retrieve " + this.m_user + " " + m_file + " " + m_study + " " + pname + " " + modal + " - - - - - - - study_inserted " + DBextra);
	    isDone = true;
	}
	if (m_dicomFile instanceof ReportDicomFile) {
	    ReportDicomFile rdf = (ReportDicomFile) m_dicomFile;
	    // The author is read at item level 2 and the main status at level 0, and then the saved
	    // position is restored.
	    int saved = rdf.setCurrentItem(2);
	    annex1 = Helper.URLEncode(getValue("AUTHOR"));
	    rdf.setCurrentItem(0);
	    annex2 = Helper.URLEncode(getValue("MAINST"));
	    rdf.setCurrentItem(saved);
	    kind = "report";
	} else if (m_dicomFile instanceof PbRDicomFile) {
	    kind = "pbr";
	} else if (m_dicomFile instanceof PbDDicomFile) {
	    kind = "dictation";
	}
	m_operLogger.syslog(LOG_INFO,
	    "INFO OBJECT " + description + " " + this.m_user + " " + m_file 
	    + " " + m_study + " " + pname + " " + modal 
	    + " - " + size + " - - - - - " + kind + " " + annex1 + " " + annex2);
	// True only when a STUDY line was written; this gates checkCompleted.
	return isDone;
    }


    private static String createUpdateStudyOnObjectTbl(String study, StringBuffer minSopRet)
	throws SQLException
    {
	String tbl;
	ResultSet rs;
	String minSopiuid = null;
	String sumsize = "0";
	String numOfImg = "0";
	String numOfSer = "0";
	String numOfObj = "0";
	String query = null;

	Connection con = IMEnv.getDB();
	tbl = IMEnv.getEnv("OBJECTTBL");
	PreparedStatement statsta = con.prepareStatement(
	    "select sum(SIZE) as SUMSIZE, count(*) as NUMOBJS from " + 
	    tbl + " where STYIUID=?");
	statsta.setString(1, study);
	rs = statsta.executeQuery();
	if (rs.next()) {
	    // sum() of no rows is SQL NULL, which getLong reads as 0, so an empty study gives size 0
	    // and object count 0.
	    sumsize = "" + rs.getLong("SUMSIZE");
	    numOfObj  = "" + rs.getInt("NUMOBJS");
	}
	rs.close();
	statsta.close();

	// Counts frames only of objects with nonzero rows and columns, so objects without pixel data
	// add no images.
	statsta = con.prepareStatement(
	    "select sum(NOOFFRAMES) as NUMIMGS from " + 
	    tbl + " where STYIUID=?" +
	    " AND IROWS<>0 AND ICOLUMNS<>0");
	statsta.setString(1, study);
	rs = statsta.executeQuery();
	if (rs.next()) numOfImg  = "" + rs.getInt("NUMIMGS");
	rs.close();
	statsta.close();

	// The minimum is chosen in three tiers, comparing UIDs as strings: images of other classes,
	// then Secondary Capture images, then any object.
	statsta = con.prepareStatement(
	    "select  MIN(SOPIUID) as MSOP from " + 
	    tbl + " where STYIUID=?" +
	    " AND SOPCLUID<>'" + SecondaryCapturedSOPClassUID +
	    "' AND IROWS<>0 AND ICOLUMNS<>0");
	statsta.setString(1, study);
	rs = statsta.executeQuery();
	if (rs.next()) minSopiuid = rs.getString("MSOP");
	rs.close();
	statsta.close();

	if (minSopiuid == null) {
	    statsta = con.prepareStatement(
		"select  MIN(SOPIUID) as MSOP from " + 
		tbl + " where STYIUID=?" +
		" AND SOPCLUID='" + SecondaryCapturedSOPClassUID +
		"' AND IROWS<>0 AND ICOLUMNS<>0");
	    statsta.setString(1, study);
	    rs = statsta.executeQuery();
	    if (rs.next()) minSopiuid = rs.getString("MSOP");
	    rs.close();
	    statsta.close();
	}

	if (minSopiuid == null) {
	    statsta = con.prepareStatement(
		"select MIN(SOPIUID) as MSOP from " + tbl + 
		" where STYIUID=?");
	    statsta.setString(1, study);
	    rs = statsta.executeQuery();
	    if (rs.next()) minSopiuid = rs.getString("MSOP");
	    rs.close();
	    statsta.close();
	}
	// MIN() gives NULL when the study has no objects
	if (minSopiuid == null) minSopiuid = "ZZZZZZZ";

	if (minSopRet != null) minSopRet.append(minSopiuid);

	statsta = con.prepareStatement(
	    "select DISTINCT SERIUID from " +
	    tbl + " where STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0");
	statsta.setString(1, study);
	rs = statsta.executeQuery();
	// Counts the distinct series of image objects by stepping through the rows.
	while (rs.next()) {
	    numOfSer = "" + (1 + Integer.parseInt(numOfSer));
	}
	rs.close();
	statsta.close();

	String phmodal = "";
	statsta = con.prepareStatement(
	    "select DISTINCT OMODALITY from " +
	    tbl + " where STYIUID=? AND OMODALITY is not NULL" +
	    " AND IROWS<>0 AND ICOLUMNS<>0 order by OMODALITY desc");
	statsta.setString(1, study);
	rs = statsta.executeQuery();
	// Distinct image modalities in descending order are joined with backslashes, e.g. MR and CT
	// give "MR\CT"; when there are none, the PbR object's modality is used.
	while (rs.next()) {
	    String tmp = rs.getString("OMODALITY");
	    if (tmp != null && !"".equals(tmp)) {
		phmodal += "\\" + tmp;
	    }
	}
	rs.close();
	statsta.close();

	if ("".equals(phmodal)) { 
	    // no image modality: take it from the report object
	    statsta = con.prepareStatement(
		"select OMODALITY from " + IMEnv.getEnv("OBJECTTBL") + 
		" where STYIUID=? AND OMODALITY is not NULL" +
		" AND SOPCLUID='" + IMEnv.getEnv("PBREPORT_SOPCLASS") + "'");
	    statsta.setString(1, study);
	    rs = statsta.executeQuery();
	    if (rs.next()) {
		String tmp = rs.getString("OMODALITY");
		if (tmp != null && !"".equals(tmp)) {
		    phmodal += "\\" + tmp;
		}
	    }
	    rs.close();
	    statsta.close();
	}

	if (!"".equals(phmodal)) phmodal = phmodal.substring(1);
	phmodal = Helper.sqlEncode(phmodal);

	String rad = calcTheRad(study);
	// Returns a SET fragment without a leading comma, never null or empty; text values are passed
	// through sqlEncode.
	return "SUMSIZE=" + sumsize + ", NUMOFOBJ=" + numOfObj + 
	       ", NUMOFIMG=" + numOfImg + ", NUMOFSER=" + numOfSer +
	       ", MINSOPIUID='" + Helper.sqlEncode(String.valueOf(minSopiuid)) + "', MODALITY='" + phmodal + "'"
	       + ", THERAD='" + Helper.sqlEncode(rad) + "'";
    }


    /**
     * Recounts totals for every row whose SRCSTUDY is studyUid. Any error is logged through
     * IMEnv.debugLog and gives false.
     */
    public static boolean updateStudyOnObjectTable(String studyUid) {

        try {
            String stat = createUpdateStudyOnObjectTbl(studyUid, new StringBuffer());
            if (null == stat || "".equals(stat)) return true;
            stat = "update " + IMEnv.getEnv("STUDYTBL") + " set " +
                stat + " where SRCSTUDY=?";
            PreparedStatement stmt = IMEnv.getDB().prepareStatement(stat);
            stmt.setString(1, studyUid);
            stmt.executeUpdate();
            return true;
        } catch (Throwable t) {
            IMEnv.debugLog("RegisterDicomFile::updateStudyOnObjectTable() Exception: " + Helper.throwable2String(t));
        }
        return false;
    }


    private String createStudyUpdateFromDicom()
	throws RegisterException, SQLException
    {
	DicomFile iFile = m_dicomFile instanceof ImageDicomFile ? m_dicomFile : null;
	DicomFile pbrFile = m_dicomFile instanceof PbRDicomFile ? m_dicomFile : null;
	if (iFile == null && pbrFile == null) return "";
	DicomFile pbmFile = null;

	// With a source study, the current PbR object is used as pbmFile and the PbR is looked up in
	// the source study instead. Without one, the study itself is the source.
	String src = m_storestate.getSourceStudy(false);
	if (src != null) {
	    pbmFile = pbrFile;
	    pbrFile = null;
	} else {
	    src = m_study;
	}
	// Without an image in hand, the source study's representative image is read from disk, found
	// through its MINSOPIUID.
	if (iFile == null) {
	    PreparedStatement stmt = IMEnv.getDB().prepareStatement("select FNAME from " +
			       IMEnv.getEnv("OBJECTTBL") + " as o, " +
			       IMEnv.getEnv("STUDYTBL") + " as s where s.STYIUID=?" +
			       " AND s.MINSOPIUID=o.SOPIUID");
	    stmt.setString(1, src);
	    ResultSet rs = stmt.executeQuery();
	    if (rs.next()) iFile = readDicomFile(rs.getString("FNAME"), src);
	    rs.close();
	    stmt.close();
	}
	if (pbrFile == null) {
	    PreparedStatement stmt = IMEnv.getDB().prepareStatement("select FNAME from " +
			       IMEnv.getEnv("OBJECTTBL") +
			       " where STYIUID=? AND SOPCLUID='" + IMEnv.getEnv("PBREPORT_SOPCLASS") + "'");
	    stmt.setString(1, src);
	    ResultSet rs = stmt.executeQuery();
	    if (rs.next()) pbrFile = readDicomFile(rs.getString("FNAME"), src);
	    rs.close();
	    stmt.close();
	}
	// Files are passed in the order PbM, PbR, image; any of them may be absent. RCVDATE and
	// RCVTIME are left out because updateStudy sets them separately. The returned Set fragment
	// begins with a comma.
	Vector<DicomFile> files = new Vector<DicomFile>();
	if (pbmFile != null) files.add(pbmFile);
	if (pbrFile != null) files.add(pbrFile);
	if (iFile != null) files.add(iFile);
	
	HashSet<String> exceptionNames = new HashSet<String>();
	exceptionNames.add("RCVDATE");
	exceptionNames.add("RCVTIME");
	Set<String> types = new HashSet<String>();
	types.add("Dcstudy");
	return createQueries(new MultiFileDataExtractor(files.toArray(new DicomFile[0]), m_storestate), types, exceptionNames)
	    .getProperty("SetDcstudy");
    }


    private static DicomFile readDicomFile(String fname, String study)
	throws RegisterException
    {
	try {
	    String repositoryDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
	    DicomParser dicomParser = new DicomParser(repositoryDir + "/" + fname);
	    // A parse result of false and any thrown error both end as code 1, naming the study and
	    // file.
	    if (!dicomParser.parse()) throw new Throwable("parse failed");
	    return DicomFile.createDicomFile(dicomParser);
	} catch (Throwable t) {
	    throw new RegisterException(1, m_genLogger,
                "Error reading DICOM file for study (" + study + "): " + fname);
	}
    }

    private String checkAndReadUserFile(String study, String user)
    {
	// Only the placeholder "system" is replaced. For an existing non-empty .info/user file its
	// content is returned and the file deleted, so it applies once; an empty file gives "system"
	// and is kept.
	if (!"system".equals(user)) return user;
	String fname = StudyToolbox.getStudyDir(study) + "/.info/user";
	File file = new File(fname);
	if (!file.exists()) return user;
	m_genLogger.syslog(LOG_DEBUG, "Read " + file.getPath());
	String fileUser = Helper.readTextFile(file.getPath());
	m_genLogger.syslog(LOG_DEBUG, "User Read :" + fileUser);
	if (fileUser == null || fileUser.length() == 0) return "system";
	file.delete();
	return fileUser;
    }

    private void checkCompleted()
        throws RegisterException
    {
	try {
	    ResultSet rs;
	    boolean iscompl = false;

	    PreparedStatement stmt = IMEnv.getDB().prepareStatement(
		"select MAINST from " + IMEnv.getEnv("STUDYTBL") +
		" where STYIUID=?");
	    stmt.setString(1, m_study);
	    rs = stmt.executeQuery();
	    // Runs only when the study's MAINST is negative. A temporary file holds the study UID
	    // (0020,000D) and private element (f215,ba02) set to 0, processorder.sh is run on it with
	    // user SYSTEM_MERGE, and then the study's dontedit and dontdelete states are set to "no".
	    if (rs.next() && rs.getInt("MAINST") < 0) {
		String args[] = new String[5];
		String envs[] = new String[1];
		String mfile = IMEnv.getEnv("TMP") + "/completeorder." + 
		   System.currentTimeMillis() + "."+ Helper.getCounter();
		String text = "-t \"(0020,000d)\" -r UI -v \"" + m_study + "\"\n"
		    + "-t \"(f215,ba02)\" -r IS -v \"0\"\n";
		Helper.writeTextFile(mfile, text);
		args[0] = IMEnv.getEnv("IFACE_HOME") + "/processorder.sh";
		args[1] = "-f";
		args[2] = mfile;
		args[3] = "-u";
		args[4] = "SYSTEM_MERGE";
		envs[0] = "HOME=" + IMEnv.getEnv("HOME");
		Helper.runCommand(args, envs);
		Helper.writeTextFile(mfile, null);
		StoreState ss = new StoreState(m_study);
		Vector<String> names = new Vector<String>();
		names.add("--dontedit");
		names.add("no");
		names.add("--dontdelete");
		names.add("no");
		ss.setMode(1);
		ss.modify(names);
	    }
	    rs.close();
	    stmt.close();
	} catch (SQLException e) {
	    // SQL errors are code 101 and IMException is code 102; registerDicomFile wraps a thrown
	    // error again as code 101.
	    throw new RegisterException(101, m_genLogger,
		"EXCEPTION in checkCompleted():" + Helper.throwable2String(e));
	} catch (IMException e) {
            throw new RegisterException(102, m_genLogger,
                "EXCEPTION in checkCompleted():" + Helper.throwable2String(e));
	}
    }

    void updateShortcuts() throws SQLException
    {
	// Selects the objects of every other study whose SRCSTUDY is this study, leaving out the
	// source study itself.
	String query = "select o.STYIUID as STUDY,FNAME from " +
	    IMEnv.getEnv("STUDYTBL") + " as s, " + 
	    IMEnv.getEnv("OBJECTTBL") + " as o" + 
	    " where SRCSTUDY=?" +
	    " AND s.STYIUID != SRCSTUDY AND s.STYIUID=o.STYIUID";
	PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
	stmt.setString(1, m_study);
	ResultSet rs = stmt.executeQuery();
	while (rs.next()) {
	    String study = rs.getString("STUDY");
	    String file = rs.getString("FNAME");
	    m_genLogger.syslog(LOG_DEBUG, "Updating Shortcut: " + study + " / " + file);
	    // Each object is re-registered inline as a reindex, with commType null, so it counts as
	    // having no sender.
	    startDcreg(study, file, m_user, true, null, true);
	}
	rs.close();
	stmt.close();
    }

    public static void startDcreg(String study, String fname, String user, boolean reindex, String commType, boolean noTask)
    {
	// Builds the options for the queued task: -r for reindex, -H for the sender, -u for the user.
	StringBuffer dcregParams = new StringBuffer();
        if(reindex) {
            dcregParams.append(" -r");
        }
	if(commType != null && commType.length() > 0)
	    dcregParams.append(" -H ").append("\"").append(commType).append("\"");
        if(user != null) {
            dcregParams.append(" -u ").append("\"").append(user).append("\"");
        }

	// The "dcreg" reference is taken before any work. It is removed only after a successful inline
	// run; otherwise it stays for the queued task.
	ReferenceCounter.addReference("OBJECTFILE", study + "/" + fname, "dcreg");
	if (noTask) {
	    RegisterDicomFile dcreg = null;
	    int errCode = 1;
	    try {
		// commType is passed as the sender, so it feeds isImport and getIpType.
		dcreg = new RegisterDicomFile(study, fname, commType, user, reindex);
		errCode = dcreg.registerDicomFile();
	    } catch (RegisterException re) {
		errCode = re.getErrorCode();
		m_genLogger.syslog(LOG_ERR, "EXCEPTION in runDcreg: " + Helper.throwable2String(re));
	    } catch (Throwable t) {
		errCode = 1;
		m_genLogger.syslog(LOG_ERR, "EXCEPTION in runDcreg: " + Helper.throwable2String(t));
	    }
	    if (dcreg != null) {
		dcreg.cleanup();
		dcreg = null;
	    }
	    // Code 0 means done; any failure of the inline run falls through and queues the same
	    // registration as a task.
	    if (errCode == 0) {
		ReferenceCounter.removeReference("OBJECTFILE", study + "/" + fname, "dcreg");
		return;
	    }
	}
	Helper.startTask(CASES + ".Dcreg -f \"" + fname + "\"" +
	    " -s \"" + study + "\"" + dcregParams, "0100", "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
    }


}
