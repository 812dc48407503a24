/*
 * Decides and starts retrieval of prior studies. The table parameters for the relevant-study list
 * are built from the request. getPriorResult builds a RelevantResult from the shared retrieve
 * configuration. doRetrieve walks that result, skips studies with a nuked marker file or ones
 * already staged, batches archive studies into one archive request, and retrieves each QR study
 * from its device. The static config reader is shared by all callers and refreshed with
 * checkAndLoad before each getConfiguration. The file also checks a study's status and launches
 * the external autoretrieve script.
 */
package mellevex.jsputil;

import mellevex.archive.ArchiveRetrieve;
import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveConfigReader;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.RelevantTableParams;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class PriorToolbox {

  static Syslog m_Logger = null;
  public static PriorRetrieveConfigReader m_retrieveConfigReader;

  static {
    m_Logger = new Syslog("PriorToolbox", 0, IMEnv.getEnv("LOG_FACILITY"));
    // The config path is fixed at class load as PRIOR_VAR/priorretrieve.cfg. Later changes are
    // picked up only through checkAndLoad.
    m_retrieveConfigReader = new PriorRetrieveConfigReader(IMEnv.getEnv("PRIOR_VAR")+"/"+"priorretrieve.cfg");
  }

  public static boolean startRetrieveFromArchive(IMSession imsess, Properties studyDirs) {
    // regRights must be non-null. Rights containing "A" make the retrieve partial, and success
    // means getStudies returned null.
    ArchiveRetrieve ar = new ArchiveRetrieve(imsess,null,(imsess.regRights.indexOf("A")>-1)); // the boolean mean "partial retrieving"
    return ar.getStudies(studyDirs)==null;
  }

  public static boolean isStagedArchive(String syui) {
    StoreState ss = new StoreState(syui);
    // A failed load is ignored, so the attribute falls back to "None". Only an exact "Staged"
    // counts.
    try { ss.load(); } catch (IMException e) {}
    String value = ss.getAttribute("StageState", "None");
    if("Staged".equals(value))
      return true;
    return false;
  }

  public static boolean isStagedQR(String syui) throws IOException {
    ReferenceCounter qrs = new ReferenceCounter("STUDYDIR", syui);
    qrs.load();
    for (Enumeration r = qrs.referrers(); r.hasMoreElements(); ) {
      String ref = (String)r.nextElement();
      // Any referrer of the form "qr_…_get" counts, whatever the device. load may throw an
      // IOException, which callers must handle.
      if (ref.startsWith("qr_") && ref.endsWith("_get")) return true;
    }
    return false;
  }

  public static boolean isStagedQR(String syui,final String devName) {
    ReferenceCounter qrs = new ReferenceCounter("STUDYDIR", syui);
    qrs.load();
    // Only this device's referrer counts. For example, devName "node1" checks "archive_node1_get".
    return qrs.containsReferrer("archive_"+devName+"_get");
  }

  public static boolean startRetrieveFromQR(String devName, String syui, IMSession imsess) {
    final boolean isPartial = (imsess.regRights.indexOf("A")>-1);
    //first select is image server. it is possible that device with this name is not image server
    try{
      // The device must offer service 'ARtv' in DEVSERVTBL, otherwise false is returned. An
      // exception in this lookup is only logged and the method goes on.
      String sql = "select DEVICE from "+IMEnv.getEnv("DEVSERVTBL")+" where DEVICE=? and SERVICE='ARtv'";
      PreparedStatement devStmt = IMEnv.getDB().prepareStatement(sql);
      devStmt.setString(1, devName);
      ResultSet devServ =
        devStmt.executeQuery();
      if(devServ.next())devServ.close();
      else {
        m_Logger.syslog( 3,"Image server not found ");
        return false;
      }
    }catch(Throwable t) {m_Logger.syslog( 3,"Exception in startRetrieveFromQR() [1] "+t.toString());}
    // Partial users are always sent to retrieveStudy, even when the study is staged for this
    // device.
    if(isStagedQR(syui,devName) && !isPartial) // archive_archiveNode_get
      return true;
    try {
      QRToolbox.retrieveStudy(syui,"SELF",devName,null,imsess.regID);
    } catch (IMGeneralException e) {
      m_Logger.syslog( 3,"Exception in startRetrieveFromQR() [2] "+e.getMessage());
      return false;
    }
    return true;
  }

  public static String[] getFields(IMRequest request) {
    String[] defFields = { "DATE", "PANM", "STAT", "MODY", "DSCR", "PHRF", "PHRD", "SYUI", "NIMG" };
    // The defaults are used when there is no request or no cFields.
    if ( request == null ) return defFields;
    String[] fields = request.getVals("cFields");
    if ( fields == null ) return defFields;
    return TableParams.decomposeFields(fields);
  }

  public static String[] getSorts(IMSession imsess, String[] defSorts) {
    IMRequest request = imsess.imRequest;
    // Sorts come from cTableParams, or from cBack when it is absent. The value of "cSorts=" is
    // taken up to the next '&'. If it is absent, the "cContext=" value is loaded into a new
    // IMRequest and its cSorts is read instead.
    String tableParams = request.getVal("cTableParams");
    if ( tableParams == null ) {
      tableParams = request.getVal("cBack");
      if ( tableParams == null ) return defSorts;
    }
    String sortsString = null;
    int i = tableParams.indexOf("cSorts=");
    if ( i == -1 ) {
      i = tableParams.indexOf("cContext=");
      if ( i == -1 ) return defSorts;
      i += "cContext=".length();
      int k = tableParams.indexOf('&', i);
      String context = null;
      if ( k == -1 ) context = tableParams.substring(i);
      else context = tableParams.substring(i, k);
      IMRequest req = new IMRequest(imsess);
      req.loadContext(context);
      sortsString = req.getVal("cSorts");
    } else {
      i += "cSorts=".length();
      int k = tableParams.indexOf('&', i);
      if ( k == -1 ) sortsString = tableParams.substring(i);
      else sortsString = tableParams.substring(i, k);
    }
    StringTokenizer st = null;
    try {
      // For example, "cPage=2&cSorts=d_DATE%2CPANM" decodes to "d_DATE,PANM" and returns
      // {"d_DATE","PANM"}. A decode failure returns defSorts.
      st = new StringTokenizer(Helper.URLDecode(sortsString), ",");
    } catch ( Throwable ee ) {
      return defSorts;
    }
    String[] result = new String[st.countTokens()];
    for ( i = 0; i < result.length; i++ ) result[i] = st.nextToken();
    return result;
  }

  public static TableParams createTableParams(IMSession imsess) {
    if ( imsess.imRequest == null ) {
      // A context failure is ignored. getFields then receives a null request and returns the
      // default fields.
      try { imsess.createIMRequest(false); } catch ( IMContextException e ) {}
    }
    String[] defFields = getFields(imsess.imRequest);
    String[] defSorts = new String[] { "d_DATE" };
    String[] extraParams = new String[] { "cStudy", "cRelevName", "cLocalOnly", "cOpenSingle", "cBack" };
    TableParams tabParams = new RelevantTableParams( imsess.imRequest );
    tabParams.setDefaultFields( defFields );
    tabParams.setDefaultSort( defSorts );
    tabParams.setDefaultPage( 1 );
    tabParams.setDefaultPageSize( 20 );
    tabParams.setExtraParams( extraParams );
    return tabParams;
  }

  public static TableParams createRelevantTableParams(IMSession imsess) {
    TableParams tabParams = createTableParams(imsess);
    // Sets d_DATE as the actual sort rather than only as the default, so a sort from the request
    // is not kept.
    tabParams.setSort( new String[] { "d_DATE" } );
    return tabParams;
  }

  public static RelevantResult getPriorResult(IMSession imsess, String comp, TableParams tabParams, int minlevel, String[] additionalFields, boolean checkDeleted) {
    m_retrieveConfigReader.checkAndLoad();
    PriorRetrieveConfig config = (PriorRetrieveConfig) m_retrieveConfigReader.getConfiguration();
    Set fieldsSet = new HashSet();
    // The HashSet merges the configured and extra fields without duplicates, but it does not keep
    // their order.
    fieldsSet.addAll( Arrays.asList( config.getFields() ) );
    if( additionalFields != null )
      fieldsSet.addAll( Arrays.asList( additionalFields ) );
    if( tabParams == null )
      tabParams = PriorToolbox.createTableParams(imsess);
    return new RelevantResult( config.getFieldManager(), tabParams, minlevel, (String [])fieldsSet.toArray(new String[0]), imsess, comp, imsess.regID, checkDeleted);
  }

  public static RelevantResult getPriorResultForAutoRetrieve(IMSession imsess, String comp) {
    // Auto-retrieve uses the default table parameters, no extra fields and no deleted check.
    return getPriorResult(imsess, comp, null, RelevantResult.MODE_AUTORETRIEVE, null, false);
  }

  public static boolean doRetrieve(IMSession imsess, String comp, RelevantResult relevantResult) {
    // Defaulting to "S" keeps the later indexOf("A") calls from failing and makes the retrieves
    // non-partial.
    if ( imsess.regRights == null ) imsess.regRights = "S";
    // create and fill PriorRetrieveConfig
    m_retrieveConfigReader.checkAndLoad();
    PriorRetrieveConfig config = (PriorRetrieveConfig) m_retrieveConfigReader.getConfiguration();
    PriorRetrieveManager retrieveManager = new PriorRetrieveManager(config, comp);
    // The manager processes the whole result first. The loop then asks it about each study through
    // isAutoRetrieveStudy.
    retrieveManager.process(relevantResult, imsess);
    boolean result = true;

    Properties toSTAGE=new Properties();
    while (relevantResult.next()) {
      String source = relevantResult.getRecordSource();
      String syui = relevantResult.getValue("SYUI");
      try{
        // A marker file TMP/nuked.<syui> skips the study. An error while checking it is ignored.
        if((new File(IMEnv.getEnv("TMP")+"/nuked."+syui)).exists())
          continue; // this one is nuked
      }catch(Throwable e){}
      if (retrieveManager.isAutoRetrieveStudy(syui)) {
        String rsrc = relevantResult.getValue("RSRC");
        // Archive studies are gathered as syui→RSRC for one call after the loop. For QR studies,
        // RSRC is used as the device name.
        if ("ARCHIVE".equals(source)) {
          if (!isStagedArchive(syui)) {
            toSTAGE.setProperty(syui, rsrc);
          }
        } else if ("QR".equals(source)) {
          try {
            // The retrieve call comes before "&& result", so each QR study is still tried after an
            // earlier failure. An IOException is only logged and leaves result unchanged.
            if (!isStagedQR(syui)) result = startRetrieveFromQR(rsrc, syui, imsess) && result;
          } catch (IOException e) {
            Helper.DEBUG("PriorToolbox.doRetrieve",Helper.throwable2String(e));
          }
        }
      }
    }//while (relevantResult.next())
    if(!toSTAGE.isEmpty())
      result = startRetrieveFromArchive(imsess, toSTAGE) && result;
    return result;
  }

  /**
   * PRIOR ONLY . check studies for Auto Retrieve
   * @param syui String
   * @return boolean
   * @throws SQLException
   */
  public static boolean checkStudyStatus(String syui) throws SQLException {
    IMEnv.debugLog("AutoRetrieve: check Status for "+syui);
    int minRetrieveStatus = 0;
    try{
        // The threshold comes from RetrievePriorOrderStatus in PRIOR_ORDER_CFG. It is 0 when
        // missing or not a number, and being an int it can be joined into the SQL directly.
        minRetrieveStatus = Integer.parseInt( IMEnv.getConfigProperty( IMEnv.getEnv( "PRIOR_ORDER_CFG"), "RetrievePriorOrderStatus","0")  );
    }catch(Throwable e){}
    
    PreparedStatement stRetr = IMEnv.getDB().prepareStatement("select STYIUID from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID=? AND MAINST >="+minRetrieveStatus );
    stRetr.setString(1, syui);
    ResultSet rs = stRetr.executeQuery();
    // No row means the study is missing or its MAINST is below the threshold.
    if(!rs.next()){
      IMEnv.debugLog("AutoRetrieve: Prior Retrieve should not be started for "+syui+" ["+minRetrieveStatus+"]");
      return false;
    }
    rs.close();
    IMEnv.debugLog("AutoRetrieve: start Prior Retrieve for "+syui+" ["+minRetrieveStatus+"]");
    return true;
    
  }
  /**
   * PRIOR ONLY . launch Auto Retrieve service
   * @param syui String
   */
  public static void startAutoretrieving(String syui)
  {
    String[] args = new String[3];
    // Runs PRIOR_HOME/autoretrieve.sh with the study UID and "start".
    args[0] = IMEnv.getEnv("PRIOR_HOME") + "/autoretrieve.sh";
    args[1] = syui;
    args[2] = "start";
    Helper.runCommand(args);
    
  }
}
