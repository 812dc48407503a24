package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.exception.IMIfaceException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.util.Button;
import mellevex.util.Coercion;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.MultipartRequest;
import mellevex.util.Syslog;
import mellevex.util.SystemConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.jsp.JspWriter;

public class DicomToolbox
{
// symbolic names for to-do-after-editing codes defined as powers of 2 (!)
// so that they (the codes) can be summed
static public int NOTHING = 0;
static public int STORESCPRESTART = 1;
static public int REPORTWORKFLOWCONFIG = 2;
static public int ORDERWORKFLOWCONFIG = 4;
static public int HL7RESTART = 8;
    static public int CHANGECOERCION = 16;

static public String[] TODONAMES =
{
    "Nothing",
    "Restart Dicom Server",
    "Reconfigure report workflow",
    null,
    "Reconfigure order workflow",
    null, null, null,
    "Restart HL7",
    null, null, null, null, null, null, null,
    "Correct the coercion rules (nothing is restarted)"
};

static public String[] DEVICETYPES =
{ "Child", "Dicom", "HL7", "Parent", "Viewer", "WorkStation" };

// HL7 and DICOM service codes
static public String[] MESSAGECODES = { "PatU", "PatP", "OrdU", "OrdP", "RepU", "RepP" };
static public String[] SERVICECODES = { "AGet", "ARtv", "AFwd", "UnEd", "StrU", "StrP", "QR_U", "QR_P", "MWLU", "MWLP", "RM_U", "RM_P", "ComU", "MPPS" };
    static public final String DEFAULTREDIRECTPROTOCOL = "defaultRedirectProtocol";
// service codes followed by a separator column in the 2D checkbox table
static HashSet<String> m_serviceSeparators = new HashSet<String>();
static
{
  m_serviceSeparators.add("UnEd");
  m_serviceSeparators.add("StrP");
  m_serviceSeparators.add("QR_P");
  m_serviceSeparators.add("MWLP");
  m_serviceSeparators.add("RM_P");
  m_serviceSeparators.add("ComU");
  m_serviceSeparators.add("MPPS");
}

// get environment variables
static String trgTbl = IMEnv.getEnv("TARGETTBL");
static String servTbl = IMEnv.getEnv("DEVSERVTBL");
static String flowTbl = IMEnv.getEnv("MSGFLOWTBL");

// constants for workflow object types
public static final char REPORT = 'r';
public static final char ORDER = 'o';

// constants for workflow menupoints
public static Properties eventNames = new Properties();
static
{
  // DIMSE
  eventNames.setProperty("D", "DIMSE_N_REPORT_EVENTS"); // DIMSE N ACTIONS

  // HL7 messages
  eventNames.setProperty("P", "HL7_REPORT_PRELIMINARY"); // REPORTS
  eventNames.setProperty("F", "HL7_REPORT_APPROVED");
  eventNames.setProperty("N", "HL7_ORDER_CREATED"); // ORDERS
  eventNames.setProperty("U", "HL7_ORDER_UPDATED");
  eventNames.setProperty("H", "HL7_ORDER_CHECKEDIN");
  eventNames.setProperty("I", "HL7_ORDER_INPROGRESS");
  eventNames.setProperty("M", "HL7_ORDER_COMPLETED");
  eventNames.setProperty("C", "HL7_ORDER_CANCELED");
  eventNames.setProperty("V", "HL7_STUDY_VIEWED");
  eventNames.setProperty("R", "HL7_STUDY_READ");
  eventNames.setProperty("E", "HL7_STUDY_DICTATED");
  eventNames.setProperty("T", "HL7_STUDY_PRELIMINARY");
  eventNames.setProperty("A", "HL7_STUDY_FINAL");
}

public static Properties flowEvents = new Properties();
static
{
  flowEvents.setProperty("r", "DPF" ); // DICOM, Preliminary, Final ==> REPORTS
  flowEvents.setProperty("o",  "NUHIMCVRETA"); // New, Updated, cHeckedin, Inprogress, coMpleted, Cancelled, Viewed, Read, dictatEd, preliminary, finAl ==> ORDERS
}

/** Finds the workflow type to which an event code belongs
 * @param objType 1-char event code
 * @return the workflow type key ("r" or "o") or null if bad event
 */
public static String getMessageType(String objType)
{
  if (objType == null) return null;
  for (Enumeration e = flowEvents.propertyNames(); e.hasMoreElements(); )
  {
    String sKey = (String) e.nextElement();
    if (flowEvents.getProperty(sKey).indexOf(objType) != -1)
      return sKey;
  }
  return null;
}

/**
 * Creates the IN part of the string for SQL query
 * @param objType type of an object like Order or Report
 * @return Null if no parameters or 'IN ( list of parameters )' where parameters are in the form of 'D', 'P', 'F'
 **/
public static String createInClause(char objType)
{
  String sParamlist = flowEvents.getProperty("" + objType, "");
  String sIn = "";
  for (int i = 0; i < sParamlist.length(); ++i)
  {
    sIn += ",'" + sParamlist.charAt(i) + "'" ;
  }
  if (!"".equals (sIn)) return "IN (" + sIn.substring(1) + ")";
  else return null;
}
/**
 * This method checks the data whether valid or invalid. Invalid parameters:
 * (1) bad ID, (2) Host(Ip ) is empty, (3) bad port
 * @param id identifier
 * @param host host name or IP
 * @param port 0-65535
 * @return a string containing the error (s) description(s) (or empty string if no error)
 */
public static String checkData(String id, String host, String port)
{
    StringBuffer sbErr = new StringBuffer();
    try
    {
        DeviceConfig.convert2ID(id, "ID");
    }
    catch (IMException e)
    {
        sbErr.append(e.getMessage() + "\n");
    }
    if ((host == null) || (host.trim().equals("")))
    {
        sbErr.append("Host/IP should not be empty.\n");
    }
    try
    {
        DeviceConfig.convert2Int(port, "Port", 0, 65535);
    }
    catch (IMException e)
    {
        sbErr.append(e.getMessage() + "\n");
    }
    return sbErr.toString();
}


/**
 * Lists the devices providing any of the given services
 * @param sServices comma separated service codes
 * @param bIncludeOwn if true the LOCAL device is listed first
 * @return pairs of device id and device type
 */
public static String[][] deviceCanServe(String sServices, boolean bIncludeOwn)
        throws SQLException
{
    LinkedList<String[]> lst = new LinkedList<String[]>();

    if (bIncludeOwn)
    {
        lst.add(new String[]{"LOCAL", "L"});
    }
    ResultSet rs = IMEnv.getDB()
            .createStatement()
            .executeQuery("SELECT DISTINCT DEVICE, TYPE FROM " + servTbl
                          + "," + trgTbl + " WHERE SERVICE IN ('"
                          + Helper.replace(sServices, ",", "','")
                          + "') AND DEVICE=ID ORDER BY DEVICE" );
    while (rs.next())
        lst.add(new String[]{
                    rs.getString("DEVICE"),
                    rs.getString("TYPE")});

    return lst.toArray(new String[0][]);
}

/** Goes through the WFTBL table and collects the names of the checkboxes to be checked
* @param workObjType char constant representing the Report or the Order type
* @return the set of checkbox names, or null for an unknown object type
**/
public static Set<String> getCheckedWorkflowBoxes(char workObjType)
   throws SQLException
{
    HashSet<String> hs = new HashSet<String>();
    // create a string like "IN ('C', 'D','P')" depending on the object type
    String sIn = createInClause(workObjType);
    if (sIn == null) return null;

    ResultSet rs = IMEnv.getDB()
                       .createStatement()
                       .executeQuery("SELECT SOURCE,TARGET,OBJTYPE FROM "
                                     + flowTbl + " WHERE OBJTYPE " + sIn);
    // and mark them as yes
    while (rs.next())
    {
        hs.add(rs.getString("OBJTYPE")
               + Helper.encodeByRty(rs.getString("SOURCE"))
               + 'X'
               + Helper.encodeByRty(rs.getString("TARGET")));
    }
    return hs;
}


/** Goes through the WFTBL table, and sets the "checked"-ness property of the checkboxes
* @param workObjType char constant representing the Report or the Order type
* @return the JS code for cheching what is needed to be checked
**/
public static String checkWorkflowBoxesIn(char workObjType) throws SQLException
{
    // create a string like "IN ('C', 'D','P')" depending on the object type
    String sIn = createInClause(workObjType);

    if (sIn == null) return "<!-- ERROR in checkWorkflowBoxesIn('" + workObjType + "') -->" ;

    // Goes through the WFTBL table, and sets the "checked"-ness property of the checkboxes
    StringBuffer sb = new StringBuffer("<SCRIPT language='Javascript'>\n");

    // form name depends on the type of the object
    String sFormName = workObjType == REPORT ? "  self.document.wfReport." : "  self.document.wfOrder.";

      ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT SOURCE,TARGET,OBJTYPE FROM " + flowTbl
              + " WHERE OBJTYPE "+ sIn);

    // and mark them as yes
    while(rs.next())
    {
       sb.append(sFormName).append(rs.getString("OBJTYPE")).append(Helper.encodeByRty(rs.getString("SOURCE"))).append('X')
               .append(Helper.encodeByRty(rs.getString("TARGET"))).append(".checked = true;\n");
    }
    // close the <script>
    sb.append("</SCRIPT>");

    return sb.toString();
}

//////////////////////////////////////////////////////////////////////////////////////////////
/** The same as checkServiceBoxesIn but not as JS
* @param sSourceId name of the device
* @return the set of service codes provided by the device
**/
public static Set<String> getServicesFor(String sSourceId) throws SQLException
{
    Set<String> hs = new HashSet<String>();

    String sQuery = "ID='" + Helper.sqlEncode(sSourceId) + "'";

    Statement st = IMEnv.getDB().createStatement();

    ResultSet rs = st.executeQuery("SELECT DEVICE,SERVICE FROM " + servTbl + "," + trgTbl
                                   + " WHERE DEVICE=ID AND " + sQuery);

    // and mark them as yes
    while (rs.next())
    {
        hs.add(rs.getString("SERVICE"));
    }
    return hs;
}

/** Goes through the service table, and sets the "checked"-ness property of the checkboxes
* @param bIsLocal if false the QR services of DICOM devices are skipped
* @param sSourceId name of the device
* @return the JS code for cheching what is needed to be checked
**/
public static String checkServiceBoxesIn(boolean bIsLocal, String sSourceId) throws SQLException
{
    // if the id is a hl7 device id
    String sDeviceType = getType(sSourceId);
    boolean bIsHl7 = "H".equals(sDeviceType);

    // Goes through the WFTBL table, and sets the "checked"-ness property of the checkboxes
    StringBuffer sb =
            new StringBuffer("<SCRIPT language='Javascript'>\n<!-- hide the follows\n");

    String sQuery = "ID='" + Helper.sqlEncode(sSourceId) + "'";

    // form name depends on the type of the device
    String sFormName = bIsHl7 ? "  self.document.dcmForm.hs_" : "  self.document.dcmForm.ds_";

    Statement st = IMEnv.getDB().createStatement();

    ResultSet rs = st.executeQuery("SELECT DEVICE,SERVICE FROM " + servTbl
                                   + "," + trgTbl
                                   + " WHERE DEVICE=ID AND " + sQuery);

    // and mark them as yes
    while (rs.next())
    {
        String sService = rs.getString("SERVICE");
        if (bIsHl7 && "AkAs".equals(sService))
            sb.append(sFormName).append("Ackn")
                    .append(".selectedIndex = 1;\n");
        else if (bIsHl7 && "AkSy".equals(sService))
            sb.append(sFormName).append("Ackn")
                    .append(".selectedIndex = 2;\n");
        else if (bIsHl7 || bIsLocal || !sService.startsWith("QR"))
            sb.append(sFormName).append(sService)
                    .append(".checked = true;\n");
    }

    // close the <script>
    sb.append("// unhide the follows -->\n</SCRIPT>");

    return sb.toString();
}

/**
 * Create the HTML row for the HL7 device table
 * @param val_id device id
 * @param val_applicId application id
 * @param val_facilityId facility id
 * @return the HTML snipptet
 */
public static String rowHL7Table(String val_id, String val_applicId, String val_facilityId)
{
    StringBuffer sb = new StringBuffer("<!-- DEVICE=");
    sb.append(val_id).append(" -->\n<TR class=BgShadow>\n<TD>\n");

// vmd file
    String vmddir = IMEnv.getEnv("HL7_VMD_DIR");
    int i = vmddir.lastIndexOf('/');
    String vmdfile = "/" + val_id + ".vmd";
    if (new File(vmddir + vmdfile).exists())
    {
        sb.append("<A HREF='downloadvmd.cgi")
                .append(Helper.htmlEncode(vmddir.substring(i) + vmdfile))
                .append("'><IMG src='art/check.gif' border=0  alt='Download VMD file'></a>\n");
    }
    else
    {
        sb.append("<IMG src='art/cross.gif' border=0>\n");
    }
    sb.append("<INPUT TYPE='FILE' NAME='vmd").append(val_id).append("'></TD>\n");

    sb.append("<TD align=center>&nbsp;&nbsp;").append(val_id).
            append("&nbsp;&nbsp;</TD>\n");

    // Ackn-scales
    sb.append("<TD>\n<SELECT NAME='hs_Ackn'>\n")
            .append("<OPTION VALUE='*'>---\n<OPTION VALUE='AkAs'>Asynchronous\n<OPTION VALUE='AkSy'>Synchronous\n")
            .append("</SELECT>\n</TD>\n");

    for (i = 0; i < MESSAGECODES.length; ++i)
    {
        sb.append("<TD align='center'><INPUT TYPE='CHECKBOX' NAME='hs_")
                .append(MESSAGECODES[i])
                .append("' VALUE='on'></TD>\n");
    }
    sb.append("<TD><INPUT TYPE='TEXT' NAME='__AID").append(val_id).append("' VALUE='").
            append(val_applicId).append("' SIZE=16 MAXLENGTH=16></TD>\n");
    sb.append("<TD><INPUT TYPE='TEXT' NAME='__FID").append(val_id).append("' VALUE='").
            append(val_facilityId).append("' SIZE=16 MAXLENGTH=16></TD>\n");
    sb.append("</TR>\n");
    return sb.toString();
}

/**
 * Create the HTML row for the DICOM device table
 * @param val_id device id
 * @param val_aet AE title of the device
 * @param bGray use the alternate row style
 * @param deviceType ('D' or 'P' or 'L' or 'C')
 * @param bIsLocal if false the QR services are not offered
 * @param bReadOnly if true the edit fields will not appear
 * @return the HTML snipptet
 */
public static String rowServTable(String val_id, String val_aet, boolean bGray,
                                  char deviceType, boolean bIsLocal,
                                  boolean bReadOnly)
throws SQLException
{

    Set<String> services = getServicesFor(val_id);
    StringBuffer sb = new StringBuffer("<!-- DEVICE=");
    sb.append(val_id).append(" -->\n<TR class=BgShadow").append(bGray ? "_2" : "")
            .append(">\n");
    sb.append("<TD>&nbsp;").append(val_id).append("</TD>\n");
    String sChecked = "";
    if (deviceType == 'D') // real DICOM device
    {
        int i;
        for (i = 0; i < SERVICECODES.length; ++i)
        {
            if (!bIsLocal && SERVICECODES[i].startsWith("QR"))
            {
                sb.append("<TD>&nbsp;</TD>\n");
            }
            else {
                sChecked = "";
              if (services.contains(SERVICECODES[i]))
                  sChecked = " checked=\"true\"";
                sb.append("<TD align='center'><INPUT TYPE='CHECKBOX'"
                          + " NAME='ds_").append(SERVICECODES[i])
                        .append("' VALUE='on'" + sChecked + "></TD>\n");
            }
            if (m_serviceSeparators.contains(SERVICECODES[i])) sb.append("<TD class=BgShadow width=\"1\"></TD>\n");
        }
    }
    else // child/parent
    {
        boolean bIAF = services.contains("AFwd");
        sChecked = bIAF ? " checked=\"true\"" : "";
        String to_display_in_aft = bReadOnly
                ? (bIAF ? "<INPUT TYPE='hidden' NAME='ds_AFwd' VALUE='on'>on" : "off")
                : "<INPUT TYPE='CHECKBOX' NAME='ds_AFwd' VALUE='on'" + sChecked + ">";

        sb.append("<TD>&nbsp;</TD>\n<TD>&nbsp;</TD>\n")
                .append(deviceType == 'P' ? "<TD align=center>v</TD>" : "<TD align='center'>" + to_display_in_aft + "</TD>")
                .append("\n")  // AGet, ARtv, AFwd
                .append("<TD>&nbsp;</TD>\n").append("<TD></TD>\n") // UnEd
                .append("<TD align=center>v</TD>\n").append("<TD align=center>v</TD>\n")
                .append("<TD></TD>\n") // StrU, StrP
                .append(bIsLocal ? "<TD align=center>v</TD>" : "<TD>&nbsp;</TD>").append("\n") // QR_U
                .append("<TD>&nbsp;</TD>\n").append("<TD></TD>\n") // QR_P
                .append("<TD>&nbsp;</TD>\n").append("<TD>&nbsp;</TD>\n")
                .append("<TD></TD>\n") // MWLU, MWLP
                .append("<TD>&nbsp;</TD>\n").append("<TD>&nbsp;</TD>\n")
                .append("<TD></TD>\n") // RM_U, RM_P
                .append("<TD>&nbsp;</TD>\n").append("<TD></TD>\n") // ComU
                .append("<TD>&nbsp;</TD>\n").append("<TD></TD>\n"); // MPPS
    }

    if (bReadOnly)
    {
        // AE Title
        sb.append("<TD>" + val_aet
                  + "<INPUT TYPE='hidden' NAME='__AET").append(val_id).append("' ID='__AET")
                .append(val_id).append("' VALUE='").append(val_aet).append("'></TD>\n</TR>\n");
    }
    else
    {
        // AE Title
        sb.append("<TD><INPUT TYPE='TEXT' NAME='__AET").append(val_id).append("' ID='__AET")
                .append(val_id).append("' VALUE='").append(val_aet).append("' SIZE=16 MAXLENGTH=16></TD>\n</TR>\n");
    }

    return sb.toString();
}

/**
 * Modifies the device-service info in SERVTBL according to the user-checked boxes.
 * Notes:
 * - for HL7 devices the ACKN setting is stored as the AkAs or AkSy service
 * - call only after checkData()
 * @param mr the MultipartRequest object
 * @param sDeviceId id of the device that has to be further processed
 * @return a bitset of the restarts that have to be done after edit of this device
 */
public static int processDeviceServiceCheckboxes(MultipartRequest mr, String sDeviceId)
throws SQLException
{
    int iToDoAfterEdit = NOTHING;
    // workflow config files to be rewritten
    int iTodo = NOTHING;

    // record the request values and names for further processing
    String sCBPrefix;
    int iRType = NOTHING;
    String sThisType = getType(sDeviceId);
    boolean bIsHl7 = "H".equals(sThisType);
    iRType = bIsHl7 ?
             HL7RESTART :
             STORESCPRESTART;
    sCBPrefix = bIsHl7 ? "hs_" : "ds_";

    String sQuery = "ID='" + Helper.sqlEncode(sDeviceId) + "' AND " + (bIsHl7 ?  "TYPE='H'" : "TYPE='D'");

    // get the services provided according to DB
    Statement st = IMEnv.getDB().createStatement();

    HashSet<String> provided = new HashSet<String>();
    ResultSet rs = st.executeQuery(
            "SELECT DEVICE,SERVICE FROM " + servTbl + "," + trgTbl +
            " WHERE DEVICE=ID AND " + sQuery);

    while (rs.next())
    {
        provided.add(sCBPrefix + rs.getString("SERVICE"));
    }
    if (!bIsHl7) // add the "AFwd"-service if this device is a child that forwards
    {
         PreparedStatement psFwd = IMEnv.getDB().prepareStatement(
                "SELECT DEVICE FROM " + servTbl + "," + trgTbl +
                " WHERE DEVICE=ID AND TYPE='C' AND SERVICE='AFwd' AND ID=?");
         psFwd.setString(1, sDeviceId);
         rs = psFwd.executeQuery();

        while (rs.next())
        {
            provided.add(sCBPrefix + "AFwd");
        }
        psFwd.close();
    }

    String sTmp;
    String sServiceName = "";

    // go through the request parameters and add if needed
    PreparedStatement psIns = IMEnv.getDB().prepareStatement(
            "INSERT INTO " + servTbl + " (DEVICE,SERVICE) VALUES (?,?)");

    Enumeration<String> req_param_names = mr.getParameterNames();

    while (req_param_names.hasMoreElements())
    {
        String sValue ;
        String sName  = req_param_names.nextElement();

        if (!sName.startsWith(sCBPrefix))
            continue;

        if (provided.contains(sName))
        {
            // don't need to change, only kept for later check if provided contains
            // something wich not supposed to be any more
            provided.remove(sName);
            continue;
        }

        iToDoAfterEdit |= iRType;
        sValue = mr.getParameter(sName);

        sServiceName = sName.substring(3, 7);

        if (bIsHl7 && "Ackn".equals(sServiceName))  // special treatment for ackn
        {
            boolean bAkAs_provided = provided.contains("hs_AkAs");
            boolean bAkSy_provided  = provided.contains("hs_AkSy");
            if ("*".equals(sValue))
            {
                if (bAkAs_provided || bAkSy_provided)
                {
                    PreparedStatement psAckDel = IMEnv.getDB().prepareStatement("DELETE FROM " + servTbl
                            + " WHERE DEVICE=? AND SERVICE IN ('AkAs','AkSy')");
                    psAckDel.setString(1, sDeviceId);
                    psAckDel.executeUpdate();
                }
            }
            else
            {
                if (!provided.contains("hs_" + sValue))
                {
                    if (bAkSy_provided || bAkAs_provided)
                    {
                        sTmp = bAkAs_provided ? "AkAs" : "AkSy";
                        PreparedStatement psAckUpd = IMEnv.getDB().prepareStatement("UPDATE " + servTbl
                                + " SET SERVICE=? WHERE DEVICE=? AND SERVICE=?");
                        psAckUpd.setString(1, sValue);
                        psAckUpd.setString(2, sDeviceId);
                        psAckUpd.setString(3, sTmp);
                        psAckUpd.executeUpdate();
                    } else {
                        psIns.setString(1, sDeviceId);
                        psIns.setString(2, sValue);
                        psIns.executeUpdate();
                    }
                }
            }
            provided.remove("hs_AkAs");
            provided.remove("hs_AkSy");
        }
        else // else not an HL7 and/or not an ack => add the service immediately
        {
            psIns.setString(1, sDeviceId);
            psIns.setString(2, sServiceName);
            psIns.executeUpdate();

            // if the service is for reports add the flag for rereading WF config
            if ("RM_P".equals(sServiceName) || "RepP".equals(sServiceName))
            {
                iTodo |= REPORTWORKFLOWCONFIG;
            }
            else if ("MWLP".equals(sServiceName) || "OrdP".equals(sServiceName))
            {
                iTodo |= ORDERWORKFLOWCONFIG;
            }
        }
    }


    // delete the service and its' workflow settings for which an UNCHECK was detected
    PreparedStatement psDel = IMEnv.getDB().prepareStatement("DELETE FROM " + servTbl +
            " WHERE DEVICE=? AND SERVICE=?");

    for (Iterator<String> i = provided.iterator(); i.hasNext(); )
    {
        iToDoAfterEdit |= iRType;

        String sProvided = i.next();
        sTmp = Helper.sqlEncode(sDeviceId);

        String sServiceName2 = sProvided.substring(3, 7);

        psDel.setString(1, sDeviceId);
        psDel.setString(2, sServiceName2);
        psDel.executeUpdate();

        String sRepIn = createInClause(REPORT);
        String sOrdIn = createInClause(ORDER);

        if ("RM_P".equals(sServiceName2))
        {
            rs = st.executeQuery("SELECT SERVICE FROM " + servTbl +
                    " WHERE DEVICE='" + Helper.sqlEncode(sDeviceId) + "'" +
                    " AND SERVICE='RM_P'");
            if (!rs.next())
            {
                st.executeUpdate("DELETE FROM " + flowTbl + " WHERE SOURCE='" + sTmp + "' " +
                        "AND OBJTYPE " + sRepIn);
                iTodo |= REPORTWORKFLOWCONFIG;
            }
        }

        else if ("RepP".equals(sServiceName2))
        {
            st.executeUpdate("DELETE FROM " + flowTbl + " WHERE SOURCE='" + sTmp + "' " +
                    "AND OBJTYPE " + sRepIn);
            iTodo |= REPORTWORKFLOWCONFIG;
        }
        else if ("MWLP".equals(sServiceName2) || "OrdP".equals(sServiceName2))
        {
            st.executeUpdate("DELETE FROM " + flowTbl + " WHERE SOURCE='" + sTmp + "' " +
                    "AND OBJTYPE " + sOrdIn);
            iTodo |= ORDERWORKFLOWCONFIG;
        }
        else if ("RM_U".equals(sServiceName2) || "RepU".equals(sServiceName2))
        {
            st.executeUpdate("DELETE FROM " + flowTbl + " WHERE TARGET='" + sTmp + "' " +
                    "AND OBJTYPE " + sRepIn);
            iTodo |= REPORTWORKFLOWCONFIG;
        }
        else if ("OrdU".equals(sServiceName2))
        {
            st.executeUpdate("DELETE FROM " + flowTbl + " WHERE TARGET='" + sTmp + "' " +
                    "AND OBJTYPE " + sOrdIn);
            iTodo |= ORDERWORKFLOWCONFIG;
        }
    }

    // update the config file if needed
    if ((iTodo & REPORTWORKFLOWCONFIG) != 0)
    {
        Helper.writeTextFile(IMEnv.getEnv("IFACE_REPORT_CONFIG_FILE"),
                DicomToolbox.getIfaceConfig(DicomToolbox.REPORT));
    }
    if ((iTodo & ORDERWORKFLOWCONFIG) != 0)
    {
        Helper.writeTextFile(IMEnv.getEnv("IFACE_ORDER_CONFIG_FILE"),
                DicomToolbox.getIfaceConfig(DicomToolbox.ORDER));
    }

    // set what needs to be done after editing (store scp restart, hl7 restart, etc)
    return iToDoAfterEdit;
}

/**
 * Modifies the device-service info in SERVTBL according to the "s_"-parameters of the request.
 * Notes:
 * - for HL7 devices the ACKN setting is stored as the AkAs or AkSy service
 * - call only after checkData()
 * @param mr the MultipartRequest object
 * @param sDeviceId id of the device that has to be further processed
 * @return a bitset of the restarts that have to be done after edit of this device
 */
public static int processDeviceServiceCheckboxesIface(MultipartRequest mr, String sDeviceId)
        throws SQLException
{
    int iToDoAfterEdit = 0;
    PreparedStatement psQuery = IMEnv.getDB().prepareStatement("SELECT DEVICE FROM " + servTbl
            + " WHERE DEVICE=? AND SERVICE=?");
    PreparedStatement psIns = IMEnv.getDB().prepareStatement("INSERT INTO " + servTbl
            + " (DEVICE,SERVICE) VALUES(?,?)");
    PreparedStatement psDel = IMEnv.getDB().prepareStatement("DELETE FROM " + servTbl
            + " WHERE DEVICE=? AND SERVICE=?");
    PreparedStatement psAckDel = IMEnv.getDB().prepareStatement("DELETE FROM " + servTbl
            + " WHERE DEVICE=? AND SERVICE IN ('AkAs','AkSy')");

    Enumeration<String> req_param_names = mr.getParameterNames();


    while (req_param_names.hasMoreElements())
    {
        String sValue;
        String sName = req_param_names.nextElement();

        if (!sName.startsWith("s_"))
            continue;

        if (sName.equalsIgnoreCase("s_AkAs") || sName.equalsIgnoreCase("s_AkSy"))
        {
            psAckDel.setString(1, sDeviceId);
            psAckDel.executeUpdate();
            sValue = mr.getParameter(sName);
            String sServiceName = sName.substring(2);
            if (sValue.equalsIgnoreCase("true"))
            {
                psIns.setString(1, sDeviceId);
                psIns.setString(2, sServiceName);
                psIns.executeUpdate();
            }
            continue;
        }

        sValue = mr.getParameter(sName);

        if (sValue.equalsIgnoreCase("true"))
        {
            psQuery.setString(1, sDeviceId);
            psQuery.setString(2, sName.substring(2));
            ResultSet rs = psQuery.executeQuery();
            if (!rs.next())
            {
                psIns.setString(1, sDeviceId);
                psIns.setString(2, sName.substring(2));
                psIns.executeUpdate();

				//restart stored scp after settings
                iToDoAfterEdit |= STORESCPRESTART;
           }
            rs.close();
        }
        else if (sValue.equalsIgnoreCase("false"))
        {
            psDel.setString(1, sDeviceId);
            psDel.setString(2, sName.substring(2));
            psDel.executeUpdate();
            iToDoAfterEdit |= STORESCPRESTART;
        }
    }
    return iToDoAfterEdit;
}

/** Modifies the workflow configuration according to the user-checked boxes.
 * @param workObjType char constant representing the Report or the Order type
 * @param sess the IMSession object
 * @return an int indicating what needs to be done after editing, -1 for an unknown object type
 */
public static int ifaceProcessWFTable(char workObjType, IMSession sess)
        throws SQLException, IMGeneralException
{
    // create a string like "IN ('C', 'D','P')" depending on the object type
    String sIn = createInClause(workObjType);
    if (sIn == null) return -1;

    int iReturn = 0;

    HashSet<String> hsDBFlowSettings = new HashSet<String>();

    // load what we have and mark mark them as yes
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT SOURCE,TARGET,OBJTYPE FROM " + flowTbl +
            " WHERE OBJTYPE " + sIn);

    while (rs.next())
    {
        String sFrom = Helper.encodeByRty(rs.getString("SOURCE"));
        String sTo = Helper.encodeByRty(rs.getString("TARGET"));
        String sMessageType = rs.getString("OBJTYPE");
     hsDBFlowSettings.add(sMessageType + sFrom + 'X' + sTo);
    }

    PreparedStatement psIns = IMEnv.getDB().prepareStatement("INSERT INTO " + flowTbl
            + " (OBJTYPE,SOURCE,TARGET) VALUES (?,?,?)");

    PreparedStatement psDel = IMEnv.getDB().prepareStatement("DELETE FROM " + flowTbl
            + " WHERE OBJTYPE=? AND SOURCE=? AND TARGET=?");

    PreparedStatement psQuery = IMEnv.getDB().prepareStatement("SELECT * FROM " + flowTbl
            + " WHERE OBJTYPE=? AND SOURCE=? AND TARGET=?");                                        

    String sParamlist = flowEvents.getProperty("" + workObjType, "");

    IMRequest imr = sess.imRequest;
    if (imr == null)
        imr = new IMRequest(sess.request);

    imr.initParSeq();
    while (imr.hasMoreParNames())
    {
        String sParName = imr.nextParName();
        Helper.DEBUG("parNameFECi:", sParName);
        if (sParamlist.indexOf("" + sParName.charAt(0)) == -1) continue; // skip parameters not starting with an event code of this type

        if (hsDBFlowSettings.contains(sParName))
        {
            if (imr.getVal(sParName).equals("false"))
            {
                // remove
                int iPosX = sParName.indexOf('X');
                String sMessageType = "" + sParName.charAt(0);
                String sFrom = Helper.decodeByRty(sParName.substring(1, iPosX));
                String sTo = Helper.decodeByRty(sParName.substring(iPosX + 1));
                psDel.setString(1, sMessageType);
                psDel.setString(2, sFrom);
                psDel.setString(3, sTo);
                psDel.executeUpdate();
                iReturn |= HL7RESTART;
            }
        }
        else
        {
        if (imr.getVal(sParName).equals("true"))
        {
            int iPosX = sParName.indexOf('X');
            String sMessageType = "" + sParName.charAt(0);
            String sFrom = Helper.decodeByRty(sParName.substring(1, iPosX));
            String sTo = Helper.decodeByRty(sParName.substring(iPosX + 1));

            psQuery.setString(1, sMessageType);
            psQuery.setString(2, sTo);
            psQuery.setString(3, sFrom);

            ResultSet rsQuery = psQuery.executeQuery();

            if (rsQuery.next() || checkForCircle(sFrom, sTo, sMessageType))
            {
                throw new IMGeneralException("Circle detected.<BR>", "imadmin/dicom.jsp", "DICOM device setting Error", null);
            }

            // add
            psIns.setString(1, sMessageType);
            psIns.setString(2, sFrom);
            psIns.setString(3, sTo);
            psIns.executeUpdate();
            iReturn |= HL7RESTART;
        }
        }
    }
    return iReturn;
}


/** Modifies the workflow configuration according to the user-checked boxes.
* @param workObjType char constant representing the Report or the Order type
* @param sess the IMSession object
*
* Note: this method throws an IMGeneralException if a circle is detected in the workflow
**/
public static void processWFTable(char workObjType, IMSession sess)
throws SQLException, IMGeneralException
{
    // create a string like "IN ('C', 'D','P')" depending on the object type
    String sIn = createInClause(workObjType);
    if (sIn == null) return;
    String sLog = ""; 
    // here goes what comes from the DB ...


    HashSet<String> hsDBFlowSettings = new HashSet<String>();

    // load what we have and mark mark them as yes
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT SOURCE,TARGET,OBJTYPE FROM " + flowTbl
             + " WHERE OBJTYPE "+ sIn);

    while (rs.next())
    {
        String sFrom = Helper.encodeByRty(rs.getString("SOURCE"));
        String sTo = Helper.encodeByRty(rs.getString("TARGET"));
        String sMessageType = rs.getString("OBJTYPE");
        hsDBFlowSettings.add(sMessageType + sFrom + 'X' + sTo);
        sLog += "Add " + sMessageType + sFrom + 'X' + sTo + "<BR>";
    }

    PreparedStatement psIns = IMEnv.getDB().prepareStatement("INSERT INTO " + flowTbl
            + " (OBJTYPE,SOURCE,TARGET) VALUES (?,?,?)");

    PreparedStatement psDel = IMEnv.getDB().prepareStatement("DELETE FROM " + flowTbl
            + " WHERE OBJTYPE=? AND SOURCE=? AND TARGET=?");

    PreparedStatement psQuery = IMEnv.getDB().prepareStatement("SELECT * FROM " + flowTbl
            + " WHERE OBJTYPE=? AND SOURCE=? AND TARGET=?");

    String sParamlist = flowEvents.getProperty("" + workObjType, "");
         
    IMRequest imr = sess.imRequest;
    if (imr == null)
        imr = new IMRequest(sess.request);

    imr.initParSeq();
    while (imr.hasMoreParNames())
    {
        String sParName = imr.nextParName();
        sLog += "ParName: " + sParName + "<BR>";
        if (sParamlist.indexOf("" + sParName.charAt(0)) == -1) continue; // skip parameters not starting with an event code of this type

        if (hsDBFlowSettings.contains(sParName))
        {
            // don't need to change
            sLog += "Contains " + sParName + "<BR>";
            hsDBFlowSettings.remove(sParName);
        }
        else
        {
            sLog += "Switched on " + sParName + "<BR>";
            // switch on
            int iPosX = sParName.indexOf('X');
            String sMessageType = "" + sParName.charAt(0);
            String sFrom = Helper.decodeByRty(sParName.substring(1, iPosX));
            String sTo = Helper.decodeByRty(sParName.substring(iPosX + 1));

            psQuery.setString(1, sMessageType);
            psQuery.setString(2, sTo);
            psQuery.setString(3, sFrom);

            ResultSet rsQuery = psQuery.executeQuery();

            if (rsQuery.next() || checkForCircle(sFrom, sTo, sMessageType))
            {
                throw new IMGeneralException("Circle detected.<BR>" + sLog, "imadmin/dicom.jsp", "DICOM device setting Error", null);
            }

            // add
            psIns.setString(1, sMessageType);
            psIns.setString(2, sFrom);
            psIns.setString(3, sTo);
            psIns.executeUpdate();
        }
    }

   // then those what were not on should be switched off
   for(Iterator i = hsDBFlowSettings.iterator(); i.hasNext();)
   {
      String sParName = (String)i.next();

      // remove
         int iPosX = sParName.indexOf('X');
      String sMessageType = "" + sParName.charAt(0);
         String sFrom = Helper.decodeByRty(sParName.substring(1, iPosX));
         String sTo = Helper.decodeByRty(sParName.substring(iPosX+1));
      psDel.setString(1, sMessageType);
         psDel.setString(2, sFrom);
         psDel.setString(3, sTo);
      psDel.executeUpdate();

   }
}


/**
 * checks if a circle would be created in the graph if the link from source
 * to taget would be added
 * @param source the source node of the newly added link
 * @param target the target of the new link
 * @param objType for which type of object regested this check
 * @throws java.sql.SQLException if any
 * @return true if the graph would contain a circle if the link from source to
 * target would be added to it
 */
static boolean checkForCircle(String source, String target, String objType)
throws SQLException
{
    return checkForCircle(source, target, objType, new HashSet<String>());
}

/**
 * checkForCircle that walks the links of each node once, so that a circle not through
 * the source ends too
 * @param visited the nodes whose links were walked already
 */
static boolean checkForCircle(String source, String target, String objType, Set<String> visited)
throws SQLException
{
    if (!visited.add(target)) return false;
    PreparedStatement psQuery = IMEnv.getDB().prepareStatement("select TARGET from " + flowTbl
            + " where SOURCE=? and OBJTYPE=?");
    psQuery.setString(1, target);
    psQuery.setString(2, objType);
    ResultSet rsQuery = psQuery.executeQuery();

    while (rsQuery.next())
    {
        String actTarget = rsQuery.getString("TARGET");
        if (actTarget == null) continue;
        if (source.equals( actTarget))
        {
            rsQuery.close();
            return true;
        }
        if (checkForCircle(source, actTarget, objType, visited))
        {
            rsQuery.close();
            return true;
        }
    }
    rsQuery.close();
    return false;
}

/**
 * Turns on and off the message flow flags
 * @param objType the type of the affected objects
 * @param sSource id of the device that produces the message
 * @param sTarget id to which the messages will be sent
 * @param switchOn set to true if the realted flag should be on, false otherwise
 * @return the workflow type key ("r" or "o")
 * @throws SQLException error in accessing db
 * @throws mellevex.exception.IMException not a valid objtype or target/source id
 */
public static String setMessageFlowFlag(String objType,  String sSource, String sTarget, boolean switchOn)
throws SQLException, IMException
{
    String sEventCode = getMessageType(objType);

    if (sEventCode == null) throw new IMException("Invalid trigger event (obj type)");
    if ((sSource == null) || (sTarget == null))  throw new IMException("neither sourceDevice nor "
        + "targetDevice can be null");
    if (!"LOCAL".equals(sSource) && getType(sSource) == null
            || getType(sTarget) == null)  throw new IMException(
            "Unknown source or target device");

    if (switchOn)
    {
        PreparedStatement psQuery = IMEnv.getDB().prepareStatement("select * from " + flowTbl
                + " where SOURCE=? and TARGET=?"
                + " and OBJTYPE=?");
        psQuery.setString(1, sSource);
        psQuery.setString(2, sTarget);
        psQuery.setString(3, objType);
        ResultSet rsQuery = psQuery.executeQuery();
        if (rsQuery.next())
        {
            // nothing to do, already on, just return
            rsQuery.close();
            return sEventCode;
        }
        rsQuery.close();
        if (checkForCircle(sSource, sTarget, objType))
        {
            throw new IMException("Circle would be created by turning this flag on");
        }
        // at this point we can switch on the flag
        PreparedStatement psIns = IMEnv.getDB().prepareStatement("INSERT INTO " + flowTbl
                + " (SOURCE, TARGET, OBJTYPE)"
                + " VALUES (?, ?, ?)");
        psIns.setString(1, sSource);
        psIns.setString(2, sTarget);
        psIns.setString(3, objType);
        psIns.executeUpdate();
    }
    else
    {
        PreparedStatement psDel = IMEnv.getDB().prepareStatement("DELETE from " + flowTbl
                + " where SOURCE=? and TARGET=? and OBJTYPE=?");
        psDel.setString(1, sSource);
        psDel.setString(2, sTarget);
        psDel.setString(3, objType);
        psDel.executeUpdate();
    }
    return sEventCode;
}

/** gets a list (in string representation) for all the targets of a given source and event type
 * @param sSource id of the source device
 * @param objType which type of targets needed
 * @return  list (in string representation) for all the targets of a given source and event type
 * @throws SQLException
 */
public static StringBuffer targetList(String sSource, char objType)
throws SQLException
{
  String sParamlist = createInClause(objType);
  if (sParamlist == null) return new StringBuffer("-");

  StringBuffer sbTargets = new StringBuffer();

  String sEsc = Helper.sqlEncode(sSource);


  ResultSet dtlrs = IMEnv.getDB().createStatement().executeQuery(
          "SELECT TARGET, OBJTYPE FROM " + flowTbl + " WHERE SOURCE='"
          + sEsc + "' AND OBJTYPE " + sParamlist + " order by TARGET");
   String sLastTarget = "";
  while (dtlrs.next())
  {
    if (!sLastTarget.equals(dtlrs.getString("TARGET")))
    { // new target found
      if (!"".equals(sLastTarget)) sbTargets.append("]|"); // if change, write end of previous target

      sbTargets.append(dtlrs.getString("TARGET")).append('['); // new target to be written to the buffer

      sLastTarget = dtlrs.getString("TARGET");
    }
    else
    {
      sbTargets.append(',');
    }
    sbTargets.append(eventNames.getProperty(dtlrs.getString("OBJTYPE"), ""));

  }
  if (0 < sbTargets.length())
  {
    sbTargets.append(']');
  }
  else
  {
    sbTargets = new StringBuffer("-");
  }
  return sbTargets;
}


/** Builds the workflow configuration for the hl7-part of the software
* @param objType char constant representing the Report or the Order type
* @return  the string that represents the contents of the config file for reports or orders
**/

public static String getIfaceConfig(char objType) throws SQLException
{
  // SQL WHERE expression for events
  String sObjectTypes = (objType == ORDER) ? "('MWLP','OrdP')" : "('RM_P','RepP')";

  String sVMDPath = IMEnv.getEnv("HL7_VMD_DIR") + '/';

  StringBuffer sbConfig = new StringBuffer("LOCAL - - - - - ");

  // First line: LOCAL with no type, host, port, AE and vmd file
  sbConfig.append(targetList("LOCAL", objType)).append('\n');

  Statement st = IMEnv.getDB().createStatement();
  ResultSet rs = st.executeQuery(
          "SELECT DISTINCT ID,TYPE,HOST,PORT,AE FROM " + trgTbl + "," + servTbl +
          " WHERE ID=DEVICE AND SERVICE IN " + sObjectTypes);

 
  while (rs.next())
  {
    String sDeviceId = rs.getString("ID");
    String sAE = rs.getString("AE");
    if (sAE == null || "".equals(sAE.trim()))
      sAE = "-";
    String sVMDFullPath = sVMDPath + sDeviceId + ".vmd";
    boolean bVmdExists = new File(sVMDFullPath).exists();


        sbConfig.append(sDeviceId).append(' ')
            .append(rs.getString("TYPE")).append(' ')
            .append(rs.getString("HOST")).append(' ')
            .append(rs.getString("PORT")).append(' ')
            .append(sAE).append(' ')
            .append(bVmdExists ? sVMDFullPath : "-" ).append(' ')
      .append(targetList(sDeviceId, objType))
      .append('\n');
  }
  return sbConfig.toString();
}

/* Writes a configuration file for the HL7-part of the software based on the actual contents of SERVTBL and TARGETTBL
*
 */
static public void writeHL7Cfg() throws SQLException
{
    StringBuffer sb = new StringBuffer("LOCAL - - - ");
    IMProperties props = new IMProperties();
    props.recRead(IMEnv.getEnv("HL7_VAR") + "/server.cfg");

    String sAppId = props.getProperty("HL7_APP_ID");
    String sFacId = props.getProperty("HL7_FAC_ID");

    if (sAppId == null || "".equals(sAppId)) sAppId = "-";
    if (sFacId == null || "".equals(sFacId)) sFacId = "-";

    sb.append(sAppId).append(' ').append(sFacId).append('\n');

    Statement st = IMEnv.getDB().createStatement();

    //get all hl7 device
    ResultSet rs = st.executeQuery("SELECT ID,HOST,PORT,APPLICID,FACILITYID FROM "
            + trgTbl + " WHERE TYPE='H' ORDER BY ID");

    Statement st1 = IMEnv.getDB().createStatement();

    //get all ack-services
    ResultSet rs1 = st1.executeQuery("SELECT * FROM " + servTbl +
            " WHERE SERVICE IN ('AkAs','AkSy') ORDER BY DEVICE");

    boolean moreservrow = rs1.next();
    while (rs.next())
    {
        String sId = rs.getString("ID");
        sb.append(sId).append(' ')
                .append(rs.getString("HOST")).append(' ')
                .append(rs.getString("PORT")).append(' ');

        char cAck = '-';
        if (moreservrow && sId.equals(rs1.getString("DEVICE")))
        {
            String sService = rs1.getString("SERVICE");
            if ("AkSy".equals(sService))
                cAck = 'S';
            else
            if ("AkAs".equals(sService))
                cAck = 'A';
            moreservrow = rs1.next();
        }
        sb.append(cAck).append(' ');
        String sAId = rs.getString("APPLICID");
        String sFId = rs.getString("FACILITYID");
        if ("".equals(sAId)) sAId = "-";
        if ("".equals(sFId)) sFId = "-";
        sb.append(sAId).append(' ').append(sFId).append('\n');
    }
    Helper.writeTextFile(IMEnv.getEnv("HL7_DEVICE_CONFIG"), sb.toString());
}

    /** Check the syntax of the coercion rules in a given file and
     * if bad syntax detected outputs javascript code to the browser to display the error
     * and returns false for input: bad syntax, true for input: good syntax (no or correct syntax error) */
    static public boolean isSyntaxOK(String fileName, IMSession sess)
    {
        String s = Coercion.checkSyntax(fileName);
        if ("".equals(s))
            return true;
        try
        {
            sess.out.println("<script language=\"JavaScript\">");
            String parameter = Helper.protect(s);
            sess.out.println("alert(\"Coercion Syntax Error Detected\\n" + parameter + "\")");
            sess.out.println("</script>");
        }
        catch (IOException e)
        {
            // can't write the alert to http -- bad luck, but can't do anything in this situation
            Helper.DEBUG("DicomToolbox.isSyntaxOK", "EXCEPTION: " + Helper.throwable2String(e));
        }
        return false;
    }



/** Writes a DICOM Coercion rule (file) to a device.
 * @param sOLDAE the OLD and NEW AETitle
 * @param sNewAE
 * @param sContent the contents of the file
 * @return  an int that tells whether a storescp restart is needed or not
 **/
public static int writeMapping(String sOLDAE, String sNewAE, String sContent, IMSession sess)
{
    String sOldfile = IMEnv.getEnv("DICOM_VAR") + "/mappings/" + sOLDAE + ".map";
    File fLoad = new File(sOldfile);
    String sMapContentLoad = getMapping(sOLDAE);
    String sNewfile = IMEnv.getEnv("DICOM_VAR") + "/mappings/" + sNewAE + ".map";
    if (!sOLDAE.equals(sNewAE) && fLoad.exists())
    {
        fLoad.renameTo(new File(sNewfile));
    }
    File fSave = new File(sNewfile);
    if (sMapContentLoad.trim().equals(sContent.trim()))
    {
        if (!fSave.exists()) Helper.writeTextFile(sNewfile, sContent);
        // nothing to do
        if (fSave.exists() && !isSyntaxOK(sNewfile,sess)) return CHANGECOERCION;
        else return NOTHING;
    }
    else
    {
        if ("".equals(sContent.trim()))
        {
            sContent = null;
        }
        Helper.writeTextFile(sNewfile, sContent);

        // try to parse the result: eventually report the error and select the coercion tab again
       if (fSave.exists() && !isSyntaxOK(sNewfile,sess)) return CHANGECOERCION;

    }
    // contents has been changed, so a storescp restart is needed
    return STORESCPRESTART;
}

/** Writes a DICOM Coercion rule (file) to a the global coercion rules file.
 * @param type "pre" or "post"
 * @param sContent the contents of the file
 * @param position "Preceding" or "Trailing", used in the default content
 * @return  an int that tells whether a storescp restart is needed or not
 **/
public static int writeMappingGlobal(String type, String sContent, String position, IMSession sess)
{
    String sMapContentLoad = getMappingGlobal(type, position);
    String sFile = IMEnv.getEnv("DICOM_VAR") + "/mappings/global/" + type + ".map";
    File f = new File(sFile);
    if (sMapContentLoad.trim().equals(sContent.trim()))
    {
        if (!f.exists()) Helper.writeTextFile(sFile, sContent);
        // nothing to do
        if (f.exists() && !isSyntaxOK(sFile,sess)) return CHANGECOERCION;
        else return NOTHING;
    }
    else
    {
        if ("".equals(sContent.trim()))
        {
            sContent = null;
        }
        Helper.writeTextFile(sFile, sContent);
     if (f.exists() && !isSyntaxOK(sFile,sess)) return CHANGECOERCION;

    }
    return STORESCPRESTART;
}

    /**
     * Deletes device's associated table rows (serv table and msg flow table)
     * @param sId of the deleted device
     * @throws java.sql.SQLException
     */
    public static void deviceDeletePostProcessing(String sId) throws SQLException
    {
        PreparedStatement psServDel = IMEnv.getDB().prepareStatement("DELETE FROM " + servTbl + " WHERE DEVICE=?");
        psServDel.setString(1, sId);
        psServDel.executeUpdate();
        PreparedStatement psFlowDel = IMEnv.getDB().prepareStatement("DELETE FROM " + flowTbl + " WHERE SOURCE=? OR TARGET=?");
        psFlowDel.setString(1, sId);
        psFlowDel.setString(2, sId);
        psFlowDel.executeUpdate();

        // write out to config files
        Helper.writeTextFile(IMEnv.getEnv("IFACE_REPORT_CONFIG_FILE"),
                getIfaceConfig(DicomToolbox.REPORT));
        Helper.writeTextFile(IMEnv.getEnv("IFACE_ORDER_CONFIG_FILE"),
                getIfaceConfig(DicomToolbox.ORDER));
    }

/** Checks whether a file has non-empty content (that corresponds with an upload success)
* and moves it to a given name.
* @param fileName
* @param targetFileName
* @return  true if the file was non-empty and its content differs from the previous target content, false otherwise
**/
public static boolean changeFileIfUploaded(String fileName, String targetFileName)
{
    Helper.DEBUG("DicomToolbox.changeFielIfUploaded", "sourceFielName="+fileName+", targetFielName="+targetFileName);
    if (fileName == null) return false;
    String uploadContent = Helper.readTextFile(fileName);
    Helper.DEBUG("DicomToolbox.changeFielIfUploaded", "content is "+uploadContent);
    if ((uploadContent != null) && !"".equals(uploadContent))
    {
        String allContent = Helper.readTextFile(targetFileName);
        new File(fileName).renameTo(new File(targetFileName));
        return !uploadContent.equals(allContent);
    }
    else
    {
        return false;
    }

}
    /** Writes a DICOM configuration file for the dcmtk-part of the software
   * @param sConfigFileContent the contents as an html text area
   **/
    public static void setDicomPrinterCfg(String sConfigFileContent)
    {
        String s = null;
        if (sConfigFileContent != null)
        {
            s = "";
            for (int i = 0; i < sConfigFileContent.length(); i++)
            {
                char c = sConfigFileContent.charAt(i);
                if (c != 13)
                {
                    s += sConfigFileContent.charAt(i);
                }
            }
        }
        Helper.writeTextFile(IMEnv.getEnv("DCMTK_VAR") + "/printer.cfg", s);
    }

/** Returns the device type based on ID (parent, viewer, hl7 viewer, child etc)
* @param sDeviceId  the ID of the device wich has to be queries
* @return  the TYPE field in the TARGET table if the device is found, null otherwise
**/
static public String getType(String sDeviceId) throws SQLException
{
    PreparedStatement ps = IMEnv.getDB()
            .prepareStatement("select TYPE from " + IMEnv.getEnv("TARGETTBL") +
                              " where ID=?");
    ps.setString(1, sDeviceId);
    ResultSet dtlrs = ps.executeQuery();
    if (dtlrs.first())
    {
        return dtlrs.getString("TYPE");
    }
    return null;
}

/** Returns the value of a device property based on ID (parent, viewer, hl7 viewer, child etc)
* @param ID  the ID of the device wich has to be queries
* @param property the column to be read
* @return  the property field in the TARGET table if the device is found, null otherwise
**/
static public String getDeviceProperty(String ID, String property) throws SQLException
{
    ResultSet dtlrs = IMEnv.getDB().createStatement()
            .executeQuery("select " + property + " from " + IMEnv.getEnv("TARGETTBL") +
                          " where ID='" + Helper.sqlEncode(ID) + "'");
    if (dtlrs.first())
    {
        return dtlrs.getString(property);
    }
    return null;
}


/** Removes a dicom device from the system. Removes all DB entries and all files that are associated with
* this device.
* @param sDeviceId  the ID of the unwanted device
* @return  The device type that was deleted
**/
static public String removeDevice(String sDeviceId) throws SQLException
{
    String ID = Helper.sqlEncode(sDeviceId);

    String sType = DicomToolbox.getType(sDeviceId);

    Statement st = IMEnv.getDB().createStatement();

    st.executeUpdate("DELETE FROM " + IMEnv.getEnv("TARGETTBL") + " WHERE ID='" + ID + "'");

    if ("H".equals(sType))
    {
        // its ack row goes first, else the config's merge of devices and ack rows stalls on it
        DicomToolbox.deviceDeletePostProcessing(sDeviceId);
        DicomToolbox.writeHL7Cfg();

        // remove from the files the references to this ID !!!
        new File(IMEnv.getEnv("HL7_VMD_DIR") + "/" + sDeviceId + ".vmd").delete();
    }
    else
    {
        // delete if so from serv tbl, msgflow tbl and writ out cfg files
        if (!"W".equals(sType))
            DicomToolbox.deviceDeletePostProcessing(sDeviceId);
    }
    return sType;
}

/** Adds a dicom device to the system. Adds the DB entry and writes the hl7 config file if needed.
* @param sess  the IMSession object
* @param id
* @param host (ip or name)
* @param port
* @param type (P=parent, C=child, V or W=viewer, H=hl7)
* @param protocol
* @return  The device type
**/
public static String addDevice(IMSession sess, String id, String host, String port, String type, String protocol)
throws IMGeneralException, SQLException
{
    // is data ok ?
    String sErr = checkData(id, host, port);
    if (!"".equals(sErr))
    {
        throw new IMGeneralException(sErr, "imadmin/dicom.jsp", "DICOM device setting Error", null);
    }

    String sMsg = null;

    Statement st = IMEnv.getDB().createStatement();

    String sTbl = IMEnv.getEnv("TARGETTBL");

    // check whether the new device would violate that definitely there can be only 1 parent device
    if (type.equals("P"))
    {
        ResultSet rsQuery = st.executeQuery("SELECT ID from " + sTbl + " WHERE TYPE='P'");
        if (rsQuery.next() && !id.equals(rsQuery.getString("ID")))
        {
            sMsg = "There is already a Parent device.";
            throw new IMGeneralException(sMsg, "imadmin/dicom.jsp", "DICOM device setting Error", null);
        }
    }
    // check whether the new device would violate the licensed device count
    if ("D".equals(type))
    {
        int iDcmServNumUsed = 0;
        ResultSet rsQuery = st.executeQuery("SELECT COUNT(*) FROM " + sTbl + " WHERE TYPE='D'");
        if (rsQuery.next())
        {
            try
            {
                iDcmServNumUsed = rsQuery.getInt("COUNT(*)");
            }
            catch (Throwable t)
            {
            } // just do nothing, 0 is OK
        }

        int iLicncDcmSrv = 0;
        try
        {
            iLicncDcmSrv = Integer.parseInt(sess.sessionVariables.getProperty("CTDeviceCount"));
        }
        catch (Throwable t)
        {
        } // just let it stay 0 and continue

        if ((iLicncDcmSrv != 0) && (iLicncDcmSrv <= iDcmServNumUsed))
        {
            throw new IMGeneralException("You have a license for only " + iLicncDcmSrv + " devices on your system<BR>"
                                         + "Contact " + IMEnv.getEnv("COMP_NAME")
                                         + " to obtain more device licenses.", "imadmin/dicom.jsp", "Add device Error", null);
        }
    }

    // check whether the new id already exists in the target table
    ResultSet rsQuery = st.executeQuery("SELECT ID FROM " + sTbl + " WHERE ID='" + Helper.sqlEncode(id) + "'");
    if (rsQuery.next())
    {
        sMsg = "Make sure that the ID is unique.";
        throw new IMGeneralException(sMsg, "imadmin/dicom.jsp", "Add device Error", null);
    }

    // everything is OK so far, we can insert the new device to the target table

    // get the ip address of host
    String sIpAddr = null;

    try
    {
        sIpAddr = InetAddress.getByName(host).getHostAddress();
    }
    catch (Throwable t)
    {
        throw new IMGeneralException("Unknown host adding.", "imadmin/dicom.jsp", "DICOM device setting Error", null);
    }

    PreparedStatement psDevIns = IMEnv.getDB().prepareStatement("INSERT INTO " + sTbl +
                     " (ID,HOST,HOSTNAME,PORT,TYPE,PROTOCOL) VALUES (?,?,?,?,?,?)");
    psDevIns.setString(1, id);
    psDevIns.setString(2, sIpAddr);
    psDevIns.setString(3, host);
    psDevIns.setString(4, port);
    psDevIns.setString(5, type);
    psDevIns.setString(6, protocol);
    psDevIns.executeUpdate();

    if ("H".equals(type))
    {
        DicomToolbox.writeHL7Cfg();
    }
    if ("C".equals(type) || "P".equals(type))
    {
        String sServ = IMEnv.getEnv("DEVSERVTBL");
        PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO " + sServ + " (DEVICE,SERVICE) VALUES (?,?)");
        ps.setString(1, id);
        ps.setString(2, "StrU");
        ps.executeUpdate();
        ps.setString(2, "StrP");
        ps.executeUpdate();
        ps.setString(2, "QR_U");
        ps.executeUpdate();
        if ("P".equals(type))
        {
            ps.setString(2, "AFwd");
            ps.executeUpdate();
        }
    }
    return type;
}

    /**
     * Get an AETitle not yet used by the devices at the given address
     * @param sIpAddr ip address (not name)
     * @return the first free of PBUILDER, PBUILDER0, PBUILDER1, PBUILDER2, ...
     */
    static public String getAeFor(String sIpAddr)
    {
       try
       {
           ResultSet rsQuery = IMEnv.getDB().createStatement()
                   .executeQuery("select AE from " + IMEnv.getEnv("TARGETTBL") +
                           " where HOST='" + Helper.sqlEncode(sIpAddr) +	"'" +
                           " AND TYPE NOT IN ('H', 'W');");

         Set<String> hsAes = new HashSet<String>();
         while (rsQuery.next())
         {
             hsAes.add(rsQuery.getString("AE"));
         }
         if (!hsAes.contains("PBUILDER"))
         {
             return "PBUILDER";
         }
         else
         {
             int i;
             for( i=0; hsAes.contains("PBUILDER" + i); ++i){}
             return "PBUILDER" + i;
         }
       }
       catch (SQLException e)
       {
           return "PBUILDER";
       }
    }


   /**
    * Get an ID for IP-AETitle pair
    * @param sIpAddr ip address (not name)
    * @param sAET binary AETitle
    * @return the id if found, null otherwise
    */
   static public String getId4IpAe(String sIpAddr, String sAET)
   {
       try
       {
           ResultSet rsQuery = IMEnv.getDB().createStatement()
                   .executeQuery("select ID from " + IMEnv.getEnv("TARGETTBL") +
                           " where HOST='" + Helper.sqlEncode(sIpAddr) +	"' " +
                           "AND TYPE NOT IN ('H', 'W', 'V') AND BINARY AE='" + Helper.sqlEncode(sAET) + "';");
           if (!rsQuery.first())
             return null;
          return rsQuery.getString("ID");
       }
       catch (SQLException e)
       {
           return null;
       }
   }

    /**
     * Get an ID for an AETitle and device type
     * @param sAET binary AETitle
     * @param sType device type
     * @return the id if found, null otherwise
     */
    static public String getId4Ae(String sAET, String sType)
    {
        try
        {
            ResultSet rsQuery = IMEnv.getDB().createStatement()
                    .executeQuery("select ID from " + IMEnv.getEnv("TARGETTBL") +
                                  " where  TYPE='" + Helper.sqlEncode(sType) + "' "
                                  + "AND BINARY AE='" + Helper.sqlEncode(sAET) + "';");
            if (!rsQuery.first())
                return null;
            return rsQuery.getString("ID");
        }
        catch (SQLException e)
        {
            return null;
        }
    }

/**
 * Get the IP address from getByName or return null (never throws an exception)
 * @param sHostName name or address
 * @return IP address nor null
 */
static public String getIPFor(String sHostName) throws IMGeneralException
{
    String sIPAddr = null;
    try
    {
        sIPAddr = InetAddress.getByName(sHostName).getHostAddress();
    }
    catch (Throwable t) {}

    return sIPAddr;
}

static void addCommonLog(StringBuffer sbLog, String sUser, String sId,
                         String sHost, String sPort, String sProt, String sType)
{
    sbLog.append(' ').append(sUser);
    sbLog.append(' ').append(Syslog.logValue(sId));
    sbLog.append(' ').append(Syslog.logValue(sHost));
    sbLog.append(' ').append(Syslog.logValue(sPort));
    sbLog.append(' ').append(Syslog.logValue(sProt));
    sbLog.append(' ').append(Syslog.logValue(sType));
}

// sPrefix: "ds_" and "hs_" for the web form, "s_" for the interface
static void addDicomServicesLog(StringBuffer sbLog, MultipartRequest mr, String sPrefix)
{
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "AGet")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "ARtv")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "AFwd")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "UnEd")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "StrU")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "StrP")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "QR_U")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "QR_P")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "MWLU")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "MWLP")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "RM_U")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "RM_P")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "MPPS")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "ComU")));
}

static void addHL7ServicesLog(StringBuffer sbLog, MultipartRequest mr, String sPrefix,
                               String sPar1, String sApplId, String sFacId)
{
    sbLog.append(" - - - - - - - - - - - - - - - - - ");
    sbLog.append(Syslog.logValue(mr.getParameter(sPar1)));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "Ackn")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "PatU")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "PatP")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "OrdU")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "OrdP")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "RepU")));
    sbLog.append(' ').append(Syslog.logValue(mr.getParameter(sPrefix + "RepP")));
    sbLog.append(' ').append(Syslog.logValue(sApplId));
    sbLog.append(' ').append(Syslog.logValue(sFacId));
}

static void addHL7LogTail(StringBuffer sbLog, String sRes)
{
    sbLog.append(" - - - ");
    sbLog.append(Syslog.logValue(sRes));
}

static void addViewerLogTail(StringBuffer sbLog, String sBinAE, String sRes)
{
    sbLog.append(" - - - - - - - - - - - - - - ");
    sbLog.append(Syslog.logValue(sBinAE));
    sbLog.append(" - - - - - - - - - - - - - - - ");
    sbLog.append(Syslog.logValue(sRes));
}

static void addDicomLogTail(StringBuffer sbLog, String sBinAE, String sSLoc, String sRUrl, String sRIPs, String sRes)
{
    sbLog.append(' ').append(Syslog.logValue(sBinAE));
    sbLog.append(" - - - - - - - - - - - - ");
    sbLog.append(Syslog.logValue(sSLoc));
    sbLog.append(' ').append(Syslog.logValue(sRUrl));
    sbLog.append(' ').append(Syslog.logValue(sRIPs));
    sbLog.append(' ').append(Syslog.logValue(sRes));
}

/** Edits a PACS device
* @param sess an IMSession object
* @param mr the MultipartRequest
* @return  the int-bitset that lists the after-edit actions that must be perfromed
**/
public static int editDevice(IMSession sess, MultipartRequest mr)
        throws SQLException, IMGeneralException, IOException
{
    int iTodoAfter = NOTHING;

    Defs defs = new Defs(sess, null);
    Syslog syslog = new Syslog("DicomToolbox", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
    Statement st = null;
    
    st = IMEnv.getDB().createStatement();

    String sTbl = IMEnv.getEnv("TARGETTBL");

    // get the id from the request (it must be there !!)

    String id = mr.getParameter("p_id");

    if ((id == null) || (id.length() == 0))
    {
        throw new IMGeneralException("The parameter p_id must not be empty!",
                                     "imadmin/dicom.jsp", "Missing device ID", null);
    }

    // get the type from the db based on id and display error if it is null (bad id)
    String sType = getType(id);
    if (sType == null)
    {
        throw new IMGeneralException("No device with the ID '" + id + "' exists!",
                                     "imadmin/dicom.jsp", "Invalid device ID", null);
    }

    // get other params and check whether they are OK

    String host = mr.getParameter("p_host");
    String ip = getIPFor(host);
    if (ip == null)
        throw new IMGeneralException("Unable to resolve " + host +".\n",
                                                           "imadmin/dicom.jsp", "Hostname Error", null);
    String port = mr.getParameter("p_port");
    String prot = mr.getParameter("p_protocol");

    String vmddir = IMEnv.getEnv("HL7_VMD_DIR");
    // parent and child devices may only be changed with "@" registration rights
    boolean bRegChEnv = "P".equals(sType) || "C".equals(sType);
    bRegChEnv = bRegChEnv && sess.regRights.indexOf("@") == -1;

    String sErr = checkData(id, host, port);
    if (!"".equals(sErr))
    {
        throw new IMGeneralException(sErr, "imadmin/dicom.jsp", "DICOM device setting Error", null);
    }

    if ("H".equals(sType))
    {
        ResultSet rs = st.executeQuery("SELECT ID,APPLICID,FACILITYID FROM "
                + sTbl + " WHERE TYPE='H' AND ID='" + Helper.sqlEncode(id) + "'");
        rs.first();

        // get data and check app and facid
        String val_id = rs.getString("ID");

        String app_id = mr.getParameter("__AID" + val_id);
        String fac_id = mr.getParameter("__FID" + val_id);
        if (!app_id.equals(rs.getString("APPLICID")))
        {
            st.executeUpdate("UPDATE " + sTbl + " SET APPLICID='" + Helper.sqlEncode(app_id) +
                    "' WHERE ID='" + Helper.sqlEncode(val_id) + "'");
            iTodoAfter |= HL7RESTART;
        }
        if (!fac_id.equals(rs.getString("FACILITYID")))
        {
            st.executeUpdate(
                    "UPDATE " + sTbl + " SET FACILITYID='" + Helper.sqlEncode(fac_id)
                    + "' WHERE ID='" + Helper.sqlEncode(val_id) + "'");
            iTodoAfter |= HL7RESTART;
        }

        if (changeFileIfUploaded(mr.getParameter("vmd" + val_id), vmddir + "/" + val_id + ".vmd"))
           iTodoAfter |= HL7RESTART;

        StringBuffer sbLog = new StringBuffer(256);
        addCommonLog(sbLog, defs.getUser(), id, host, port, prot, sType);
        addHL7ServicesLog(sbLog, mr, "hs_", "vmd" + val_id, app_id, fac_id);
        addHL7LogTail(sbLog, null);

        syslog.syslog(6, "INFO ADMIN deviceedit" + sbLog);
    }
    else if (("W".equals(sType)) || ("V".equals(sType)))
    {
        // update/insert the binary AE in DEVICETBL
        String sBinAET = mr.getParameter("__AET" + id);

        ResultSet rs = st.executeQuery("SELECT AE FROM " + sTbl + " WHERE TYPE!='H' AND ID='" + Helper.sqlEncode(id) + "'");
        rs.first();

        String sAEOld = rs.getString("AE");
        StringBuffer sbLog  = new StringBuffer(256);
        addCommonLog(sbLog, defs.getUser(), id, host, port, prot, sType);
        if (("".equals(sAEOld)) || (!sBinAET.equals(sAEOld)))
        {
            try
            {
                sBinAET = DeviceConfig.convert2AE(sBinAET, "AETitle", false);
            }
            catch (IMException e)
            {
                addViewerLogTail(sbLog, sBinAET, "error in AETitle");
                syslog.syslog(3, "ERROR ADMIN deviceedit" + sbLog);
                throw new IMGeneralException(e.getMessage() + "\n",
                                         "imadmin/dicom.jsp", "AETitle Error", null);
            }
            String sWkstId = getId4Ae(sBinAET, sType);
            if (sWkstId != null)
            {
                addViewerLogTail(sbLog, sBinAET, "this title exists");
                syslog.syslog(3, "ERROR ADMIN deviceedit" + sbLog);

                throw new IMGeneralException("A " +
                (("W".equals(sType)) ? "workstation" : "viewer") +
                " (" + sWkstId + ") already exists with this AETitle!\n",
                    "imadmin/dicom.jsp", "AETitle Error", null);
            }
            st.executeUpdate("UPDATE " + sTbl + " SET AE='" + Helper.sqlEncode(sBinAET) + "' WHERE ID='" + Helper.sqlEncode(id) + "'");
            addViewerLogTail(sbLog, sBinAET, null);
            syslog.syslog(6, "INFO ADMIN deviceedit" + sbLog);
        }
    }
    else
    {
        sess.out.println("<!--");
        // update the device preferences in CFG
        DeviceConfig devConf = new DeviceConfig(id, true);

        String pParam = sess.request.getParameter("transferSyntax");
        sess.out.println(" Set Preferred Transfer syntax to [" + pParam + "]:" + ("Default".equals(pParam) ? null : pParam));
        if (devConf.setPreferredTS("Default".equals(pParam) ? null : pParam))
        {
            sess.out.println("     [OK]");
            iTodoAfter |= STORESCPRESTART;
        }

        pParam = null == sess.request.getParameter("storescuFlagCB")
                ? null
                : sess.request.getParameter("storescuFlag");
        sess.out.println(" Set Storescu Flag to: " + pParam);
        if (devConf.setStorescuFlags(pParam))
        {
            sess.out.println("     [OK]");
            iTodoAfter |= STORESCPRESTART;
        }

        // the select "caseInsensitive" is shown as "Case sensitive": its "true" stores false (2)
        pParam = sess.request.getParameter("caseInsensitive");
        int iCaseInsensitive = DeviceConfig.stringToDcBool(pParam);
        if (iCaseInsensitive != 0) iCaseInsensitive = 3 - iCaseInsensitive;
        sess.out.println(" Set Case Insensitive to [" + pParam + "]: " + iCaseInsensitive);
        if (devConf.setCaseInsensitive(iCaseInsensitive))
        {
            sess.out.println("     [OK]");
            iTodoAfter |= STORESCPRESTART;
        }

        pParam = sess.request.getParameter("emptyMatching");
        sess.out.println(" Set Empty Matching to [" + pParam + "]: " + DeviceConfig.stringToDcBool(pParam));
        if (devConf.setEmptyMatching(DeviceConfig.stringToDcBool(pParam)))
        {
            sess.out.println("     [OK]");
            iTodoAfter |= STORESCPRESTART;
        }

        pParam = sess.request.getParameter("removePrivateTags");
        sess.out.println(" Set Remove Private Tags to [" + pParam + "]: " + ("Default".equals(pParam) ? null : pParam));
        if (devConf.setRemovePrivateTags("Default".equals(pParam) ? null : pParam))
        {
            sess.out.println("     [OK]");
            iTodoAfter |= STORESCPRESTART;
        }

        int iPParam = DeviceConfig.UNSET;

        if (null != sess.request.getParameter("queryRetrieveLimitCB"))
        {
            try
            {
                iPParam = DeviceConfig.convert2Int(sess.request.getParameter("queryRetrieveLimit"), "Query/Retrieve limit", 0, Integer.MIN_VALUE);
            }
            catch (IMException e)
            {
                throw new IMGeneralException(e.getMessage() + "\n",
                        "imadmin/dicom.jsp", "Query/Retrieve limit error", null);
            }
        }

        if (devConf.setQueryRetrieveLimit(iPParam))
        {
            iTodoAfter |= STORESCPRESTART;
        }

        iPParam = DeviceConfig.UNSET;
        if (null != sess.request.getParameter("sendTimeoutCB"))
        {
            try
            {
                iPParam = DeviceConfig.convert2Int(sess.request.getParameter("sendTimeout"), "Send timeout", 0, Integer.MIN_VALUE);
            }
            catch (IMException e)
            {
                throw new IMGeneralException(e.getMessage() + "\n",
                        "imadmin/dicom.jsp", "Send timeout error", null);
            }
        }
        if (devConf.setSendTimeout(iPParam))
        {
            iTodoAfter |= STORESCPRESTART;
        }

        iPParam = DeviceConfig.UNSET;
        if (null != sess.request.getParameter("receiveTimeoutCB"))
        {
            try
            {
                iPParam = DeviceConfig.convert2Int(sess.request.getParameter("receiveTimeout"), "Receive timeout", 0, Integer.MIN_VALUE);
            }
            catch (IMException e)
            {
                throw new IMGeneralException(e.getMessage() + "\n",
                        "imadmin/dicom.jsp", "Receive timeout error", null);
            }
        }
        if (devConf.setReceiveTimeout(iPParam))
        {
            iTodoAfter |= STORESCPRESTART;
        }

        iPParam  = DeviceConfig.UNSET;
        if (null != sess.request.getParameter("connectionTimeoutCB"))
        {
            try
            {
                iPParam = DeviceConfig.convert2Int(sess.request.getParameter("connectionTimeout"), "Connection timeout", 0, Integer.MIN_VALUE);
            }
            catch (IMException e)
            {
                throw new IMGeneralException(e.getMessage() + "\n",
                        "imadmin/dicom.jsp", "Connection timeout error", null);
            }
        }
        if (devConf.setConnectionTimeout(iPParam))
        {
            iTodoAfter |= STORESCPRESTART;
        }

        iPParam = DeviceConfig.UNSET;
        if (null != sess.request.getParameter("waitTimeoutCB"))
        {
            try
            {
                iPParam = DeviceConfig.convert2Int(sess.request.getParameter("waitTimeout"), "Wait timeout", 0, Integer.MIN_VALUE);
            }
            catch (IMException e)
            {
                throw new IMGeneralException(e.getMessage() + "\n",
                        "imadmin/dicom.jsp", "Wait timeout error", null);
            }
        }
        if (devConf.setWaitTimeout(iPParam))
        {
            iTodoAfter |= STORESCPRESTART;
        }

        pParam = sess.request.getParameter("sendingUpdates");
        sess.out.println(" Set Sending Updates to [" + pParam + "]: " + DeviceConfig.stringToDcBool(pParam));
        if (devConf.setSendingUpdates(DeviceConfig.stringToDcBool(pParam)))
        {
            sess.out.println("     [OK]");
            iTodoAfter |= STORESCPRESTART;
        }
        sess.out.println("-->");
        // save the preference settings
        devConf.save();

        // supported sop classes
        String sOPListFile = IMEnv.getEnv("DICOM_VAR") + "/devices/" + id + ".lst";
        if ("on".equals(sess.request.getParameter("sopCB")))
        {
            FileWriter fw = new FileWriter(sOPListFile);
            fw.write("#\n#" + " List of Storage SOP classes supported by device " + id + "\n");
            fw.write("#\n# THIS IS A GENERATED FILE - DO NOT EDIT\n");
            fw.write("#To modify the content of this file use the WEB GUI\n#\n");
            fw.write(sess.request.getParameter("sopClasses"));
            fw.close();
        }
        else
        {
            File fDevLst = new File(sOPListFile);
            if (fDevLst.exists())
            {
                fDevLst.delete();
            }
        }

        // update the binary AE in DEVICETBL
        ResultSet rs = st.executeQuery("SELECT ID, AE FROM " + sTbl + " WHERE TYPE!='H' AND ID='" + Helper.sqlEncode(id) + "'");
        rs.first();

        // get data and update the AE title for the device
        String sOldDDDID = rs.getString("ID");

        String sBinAET = mr.getParameter("__AET" + sOldDDDID);

        String sNewQryAE = "";

        String sAEOld = rs.getString("AE");

        StringBuffer sbLog = new StringBuffer(256);
        addCommonLog(sbLog, defs.getUser(), id, host, port, prot, sType);
        addDicomServicesLog(sbLog, mr, "ds_");

        if (("".equals(sAEOld)) || (!sBinAET.equals(sAEOld)))
        {
            try
            {
                sBinAET = DeviceConfig.convert2AE(sBinAET, "AETitle", false);
            }
            catch (IMException e)
            {
                addDicomLogTail(sbLog, sBinAET, null, null, null, "bad AETitle");
                syslog.syslog(3, "ERROR ADMIN deviceedit" + sbLog);
                throw new IMGeneralException(e.getMessage() + "\n", "imadmin/dicom.jsp", "AETitle Error", null);
            }
            // returns nonnull if exists
            String sExistingID = getId4IpAe(ip, sBinAET);
            if (sExistingID != null)
            {
                addDicomLogTail(sbLog, sBinAET, null, null, null, "AETitle exists");
                syslog.syslog(3, "ERROR ADMIN deviceedit" + sbLog);
                throw new IMGeneralException("A device (" + sExistingID
                        + ") already exists with this IP address and AETitle.\n",
                        "imadmin/dicom.jsp", "AETitle Error", null);
            }
            sNewQryAE = ",AE='" + Helper.sqlEncode(sBinAET) + "'";
        }
        if (!"".equals(sNewQryAE) && !bRegChEnv)
        {
            syslog.syslog(3, "UPDATE " + sTbl + " SET " + sNewQryAE.substring(1) + " WHERE ID='" + Helper.sqlEncode(sOldDDDID) + "'");

            st.executeUpdate("UPDATE " + sTbl + " SET " + sNewQryAE.substring(1)
                    + " WHERE ID='" + Helper.sqlEncode(sOldDDDID) + "'");

            iTodoAfter |= STORESCPRESTART;
        }

        iTodoAfter |= writeMapping(sAEOld, sBinAET, sess.request.getParameter("content"), sess);

        // redirection settings are stored for child devices only
        if ("C".equals(sType))
        {
            boolean bChildLocal = "true".equals(sess.request.getParameter("cRedirServerLocal"));

            String sChildRedirHost = sess.request.getParameter("cRedirURL");

            if ("".equals(sChildRedirHost))
                sChildRedirHost = null;

            String sChildLocalIPs = sess.request.getParameter("cRedirLocalIPs");

            // write the newly formalted local ips info to the appropriate cfg file
            StringBuffer sbChildCfg = new StringBuffer();

            sbChildCfg.append("# ServerLocal: " + bChildLocal + "\n");
            if (sChildRedirHost != null)
                sbChildCfg.append("# Host: " + sChildRedirHost + "\n");
            sbChildCfg.append(sChildLocalIPs);

            File fDevDir = new File(IMEnv.getEnv("DICOM_VAR") + "/devices");

            if (!fDevDir.exists()) fDevDir.mkdirs();
            Helper.writeTextFile(
                    IMEnv.getEnv("DICOM_VAR") + "/devices/" + id + "_localIPs.cfg",
                    sbChildCfg.toString());

            RedirectToolbox.readConfig();

            String sDefProt = mr.getParameter("cDefRedirProt");

            if (!getDefaultRedirProtocol(id).equals(sDefProt))
            {
                IMProperties.setValueInFile(IMEnv.getEnv("DICOM_VAR") + "/devices/" + id + ".cfg",
                    DEFAULTREDIRECTPROTOCOL, sDefProt);
                RedirectToolbox.readConfig();
            }

            addDicomLogTail(sbLog, sBinAET, sess.request.getParameter("cRedirServerLocal"),
            sChildRedirHost, sChildLocalIPs, null);

            syslog.syslog(6, "INFO ADMIN deviceedit" + sbLog);
        }
        else
        {
            addDicomLogTail(sbLog, sBinAET, null, null, null, null);

            syslog.syslog(6, "INFO ADMIN deviceedit" + sbLog);
        }

    }

    // supported services
    if (!bRegChEnv)
    {
        iTodoAfter |= processDeviceServiceCheckboxes(mr, id);
        // we are about to change the port and/or the host

       PreparedStatement psDevUpd = IMEnv.getDB().prepareStatement("UPDATE " + sTbl
                + " SET PORT=?, HOSTNAME=?, PROTOCOL=?, HOST=? WHERE ID=?");
       psDevUpd.setString(1, port);
       psDevUpd.setString(2, host);
       psDevUpd.setString(3, prot);
       psDevUpd.setString(4, ip);
       psDevUpd.setString(5, id);
       psDevUpd.executeUpdate();
       if ("H".equals(sType))
       {
           // have to regenerate the config file for hl7 part
           DicomToolbox.writeHL7Cfg();
       }
    }

    return iTodoAfter;
}

/**
 * Adds a device
 * @param sess an IMSession object
 * @param mr the MultipartRequest
 * @return the int-bitset that lists the after-edit actions that must be perfromed
 * @throws java.sql.SQLException
 * @throws mellevex.exception.IMGeneralException
 * @throws mellevex.exception.IMIfaceException
 * @reqparam p_host ip or hostname
 * @reqparam p_port port number
 */
public static int addDeviceIface(IMSession sess, MultipartRequest mr)
throws SQLException, IMIfaceException, IMGeneralException
{
	int iTodoFlag = NOTHING; 

    // get the id from the request (it must be there !!)

    String id = mr.getParameter("p_id");

    String host = mr.getParameter("p_host");

    String prot = mr.getParameter("p_protocol");

    String port = mr.getParameter("p_port");

    String type = mr.getParameter("p_type");

    if ((id == null) || (host == null) || (prot == null) || (port == null) || (type == null))
    {
        throw new IMIfaceException(sess, "You must specify the p_id, "
                                   + "p_host, p_protocol, p_port, p_type parameters");
    }
    addDevice(sess, id, host, port, type, prot);
	if (type.equalsIgnoreCase("H")) 
	{
		iTodoFlag |= HL7RESTART;
	}
	else 
	{
		iTodoFlag |= STORESCPRESTART;
	}
	return iTodoFlag;
}

/**
 * Edits a PACS device
 * @param sess an IMSession object
 * @param mr the MultipartRequest
 * @return the int-bitset that lists the after-edit actions that must be perfromed
 * @reqparam p_host ip or hostname
 * @reqparam p_port port number
 * @throws java.sql.SQLException
 * @throws mellevex.exception.IMGeneralException
 * @throws java.io.IOException
 * @throws mellevex.exception.IMIfaceException
 */
public static int editDeviceIface(IMSession sess, MultipartRequest mr)
        throws SQLException, IMGeneralException, IOException, IMIfaceException
{
    int iToDoAfter = NOTHING;

    Defs defs = new Defs(sess, null);
    Syslog syslog = new Syslog("DicomToolbox", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
    Statement st = null;
    
    st = IMEnv.getDB().createStatement();

    String sTbl = IMEnv.getEnv("TARGETTBL");

    // get the id from the request (it must be there !!)

    String id = mr.getParameter("p_id");

    if ((id == null) || (id.length() == 0))
    {
        throw new IMIfaceException(sess, "No device specified.");
    }

    if (getType(id) == null) throw new IMIfaceException(sess, "Invalid device specified:" + id);

    // get the type from the db based on id and display error if it is null (bad id)
    String sType = getType(id);
    if (sType == null)
    {
        throw new IMIfaceException(sess, "No device with the ID '" + id + "' exists!");
    }

    // get other params and check whether they are OK
    String sUpdateExpr = "";

    String host = mr.getParameter("p_host");
    String ip = "";
    if (host != null)
    {
       ip = getIPFor(host);
       if (ip == null) throw new IMGeneralException("Unable to resolve " + host +".\n", "imadmin/dicom.jsp", "Hostname Error", null);
       sUpdateExpr += ",HOSTNAME='"+Helper.sqlEncode(host) + "'";
       sUpdateExpr += ",HOST='"+ip + "'";
    }
    else
    {
       // the device keeps its address, against which the AE title is checked
       ip = getDeviceProperty(id, "HOST");
    }
    String prot = mr.getParameter("p_protocol");
    if (prot != null) sUpdateExpr += ",PROTOCOL='"+(prot.equalsIgnoreCase("TCP") ? "T" : "S" )+"'";

    String port = mr.getParameter("p_port");
    if (port != null) sUpdateExpr += ",PORT='"       +       Helper.sqlEncode(port) + "'";
    if (port != null) sUpdateExpr += ",PORT='"       +       Helper.sqlEncode(port) + "'";


    String vmddir = IMEnv.getEnv("HL7_VMD_DIR");
    // parent and child devices may only be changed with "@" registration rights
    boolean bRegChEnv = "P".equals(sType) || "C".equals(sType);
    bRegChEnv = bRegChEnv && sess.regRights.indexOf("@") == -1;

    if ("H".equals(sType))
    {
        ResultSet rs = st.executeQuery("SELECT ID,APPLICID,FACILITYID FROM "
                + sTbl + " WHERE TYPE='H' AND ID='" + Helper.sqlEncode(id) + "'");
        rs.first();

        // get data and check app and facid
        String app_id = mr.getParameter("p_appId");
        String fac_id = mr.getParameter("p_facId");
        if (app_id != null && !app_id.equals(rs.getString("APPLICID")))
        {
            st.executeUpdate("UPDATE " + sTbl + " SET APPLICID='" + Helper.sqlEncode(app_id) +
                    "' WHERE ID='" + Helper.sqlEncode(id) + "'");
            iToDoAfter |= HL7RESTART;
        }
        if (fac_id != null && !fac_id.equals(rs.getString("FACILITYID")))
        {
            st.executeUpdate(
                    "UPDATE " + sTbl + " SET FACILITYID='" + Helper.sqlEncode(fac_id)
                    + "' WHERE ID='" + Helper.sqlEncode(id) + "'");
            iToDoAfter |= HL7RESTART;
        }

        if (changeFileIfUploaded(mr.getParameter("p_vmdFile"), vmddir + "/" + id + ".vmd"))
           iToDoAfter |= HL7RESTART;

        StringBuffer sbLog = new StringBuffer(256);
        addCommonLog(sbLog, defs.getUser(), id, host, port, prot, sType);
        addHL7ServicesLog(sbLog, mr, "s_", "p_vmdFile", app_id, fac_id);
        addHL7LogTail(sbLog, null);

        syslog.syslog(6, "INFO ADMIN deviceedit" + sbLog);
    }
    // else other types than hl7
    else
    {
        // update the binary AE in DEVICETBL
        ResultSet rs = st.executeQuery("SELECT ID, AE FROM " + sTbl + " WHERE TYPE!='H' AND ID='" + Helper.sqlEncode(id) + "'");
        rs.first();

        // get data and update the AE title for the device
        String sOldDDDID = rs.getString("ID");

        String sBinAET = mr.getParameter("p_aetitle");

        String sNewQryAE = "";

        if (sBinAET != null && (!sBinAET.equals(rs.getString("AE"))))
        {
            try
            {
                sBinAET = DeviceConfig.convert2AE(sBinAET, "AETitle", false);
            }
            catch (IMException e)
            {
                StringBuffer sbLog = new StringBuffer(256);
                addCommonLog(sbLog, defs.getUser(), id, host, port, prot, sType);
                addDicomServicesLog(sbLog, mr, "s_");
                addDicomLogTail(sbLog, sBinAET, null, null, null, "bad AETitle");
                syslog.syslog(3, "ERROR ADMIN deviceedit" + sbLog);
                throw new IMGeneralException(e.getMessage() + "\n", 
                                             "imadmin/dicom.jsp", "AETitle Error", null);
            }
            // returns nonnull if exists !!!!
            String sExistingID = getId4IpAe(ip, sBinAET);
            if (sExistingID != null)
            {
                StringBuffer sbLog = new StringBuffer(256);
                addCommonLog(sbLog, defs.getUser(), id, host, port, prot, sType);
                addDicomServicesLog(sbLog, mr, "s_");
                addDicomLogTail(sbLog, sBinAET, null, null, null, "AETitle exists");
                syslog.syslog(3, "ERROR ADMIN deviceedit" + sbLog);
                throw new IMGeneralException("A device (" + sExistingID
                        + ") already exists with this IP address and AETitle.\n",
                        "imadmin/dicom.jsp", "AETitle Error", null);
            }
            // write AET to new place
            sNewQryAE += ",AE='" + Helper.sqlEncode(sBinAET) + "'";
        }
        if (!"".equals(sNewQryAE) && !bRegChEnv)
       	{

          st.executeUpdate("UPDATE " + sTbl + " SET " + sNewQryAE.substring(1)
                 + " WHERE ID='" + Helper.sqlEncode(sOldDDDID) + "'");

          iToDoAfter |= STORESCPRESTART;
        }
    }
    // supported services
    if (!bRegChEnv)
    {
        iToDoAfter |= processDeviceServiceCheckboxesIface(mr, id);

        // we are about to change the port and/or the host
        if (!sUpdateExpr.equals(""))
      st.executeUpdate("UPDATE " + sTbl + " SET "+sUpdateExpr.substring(1) + " WHERE ID='" + Helper.sqlEncode(id) +"'");
   }

    if ("H".equals(sType))
    {
        // have to regenerate the config file for hl7 part
        DicomToolbox.writeHL7Cfg();
    }
    return iToDoAfter;
}

static public String getTodoConfirmForm(IMSession sess, int todoCode)
{
    StringBuffer sb = new StringBuffer("");
    sb.append("<table border=1 width=\"100%\" cellspacing=0 cellpadding=0>\n")
      .append("<form method=post>\n")
      .append("<input type=hidden name=\"p_op\" value=\"todo\">\n")
      .append("<tr><td class=BgShadow>\n")
      .append("<BR>&nbsp;&nbsp;<font size=\"4\">Confirm post-editing task</font><BR>&nbsp;\n")
      .append("</td></tr>\n")
      .append("<tr><td class=BgShadow>\n")
      .append("<table cellspacing=0 cellpadding=0>\n");

    int test = 1;
    while (todoCode > 0)
    {
      if ((todoCode & 1) != 0)
      {
        sb.append("<tr><td><input type=checkbox name=\"p_todo_" + test + "\" value=\"" + test
         + "\" checked=true>" + TODONAMES[test] + "</td></tr>\n");
      }
      todoCode >>= 1;
      test <<= 1;
    }
    sb.append("<tr><td align=right>&nbsp;<br>").append(Button.getJsInputButton(sess, "OK", "", ""))
      .append("<br>&nbsp;</td></tr></table>\n")
      .append("</td></tr></form></table>\n");
    return sb.toString();
}

static public void appendRules(StringBuffer sb, String hdrStr, String[][] rules)
{
    sb.append("&nbsp;<B>").append(hdrStr).append(":</B>");
    sb.append("<table width=\"100%\" border=0 cellpadding=0 cellspacing=0>\n");
    int rulesSize = rules.length;
    for (int i = 0; i < rulesSize; ++i)
    {
        sb.append("<TR class=BgMedLight valign=\"top\">\n");
        sb.append("<TD width=\"20%\" nowrap valign=\"top\">&nbsp;&nbsp;&nbsp;-&nbsp;")
            .append(rules[i][0]).append("</TD>");
        for (int j = 1; j < rules[i].length; ++j)
            sb.append("<TD valign=\"top\">").append(rules[i][j]).append("</TD>");
        sb.append("</TR>\n");
    }
    sb.append("</TABLE>");
}

public static String getMappingForm(IMSession session, String aeTitle, String row) {
    return getMappingForm(session, aeTitle, row, false);
}

public static String getMappingForm(IMSession session, String aeTitle, String row, boolean global) {
    return getMappingForm(session, aeTitle, row, global, false, null);
}

public static String getMappingForm(IMSession session, String aeTitle, String row, boolean global, boolean isFilePath, String filepath) {
    String mappingContent = "";
    String preOrTrail = "";
    if (isFilePath) {
        mappingContent = Helper.readTextFile(filepath);
        if (mappingContent == null) mappingContent = "# " + aeTitle + " Action DICOM mapping \n";
    } else {
        if (global) {
            if ("pre".equals(aeTitle)) {
                preOrTrail = "Preceding";
            } else {
                preOrTrail = "Trailing";
            }
            mappingContent = DicomToolbox.getMappingGlobal(aeTitle, preOrTrail);
        } else {
            mappingContent = DicomToolbox.getMapping(aeTitle);
        }
    }

    StringBuffer s = new StringBuffer("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow>");
        s.append("<tr><td colspan=2>\n");
    if (global) {
        s.append("<br>&nbsp;&nbsp;<font size=4>");
        s.append(preOrTrail + " Global Data Coercion Rules");
        s.append("</font><br>&nbsp;\n");
    } else {
        if (isFilePath) {
            s.append("&nbsp;&nbsp;Data Coercion Rules");
        } else {
            s.append("<br>&nbsp;&nbsp;<font size=4>");
            s.append("Data Coercion Rules");
            s.append("</font><br>&nbsp;\n");
        }
    }
    s.append("</td></tr>\n");

    if (!global && !isFilePath) {
        String preGlobalContent = DicomToolbox.getMappingGlobal("pre", "Preceding");
        s.append("<TR valign=\"top\">");
        s.append("<TD><font size=4>");
        s.append("&nbsp;Preceding Global Data Coercion Rules</font></TD><TD>");
        s.append(Helper.htmlEncode(preGlobalContent, true, true) + "</TD><TR>");
        s.append("<tr><td colspan=2>\n");
        s.append("&nbsp;<font size=4>");
        s.append("Data Coercion Rules for " + aeTitle);
        s.append("</font>&nbsp;\n");
        s.append("</td></tr>\n");
}

        s.append("<TR valign=\"top\">\n");
        s.append("<TD align=center colspan=2>\n");
        s.append("<TEXTAREA wrap=\"off\" cols=60 rows=25 name=content>" + mappingContent + "</TEXTAREA><BR><BR>\n");
        s.append("<SELECT name=tags>\n");
        String[] tblFields = new String[]{"Dcstudy", "Dcobject", ""};
        IMFieldManager ifm = new IMFieldManager("Dcfields", "Dctypes", tblFields);
        String[] sFlds = ifm.getFields();
        TreeSet<String> hmDFields = new TreeSet<String>();
        for (int f = 0; f < sFlds.length; f++) {
            hmDFields.add(ifm.getHeaderName(sFlds[f]) + "|" + sFlds[f]);
        }
        for (String key : hmDFields) {
            String field = key.substring(key.indexOf('|') + 1);
            String hName = ifm.getHeaderName(field);
            String tag = ifm.getDicomTag(field);
            if (tag != null && !"".equals(tag) && tag.length() >= 9)
                s.append("<OPTION value=\"(" + tag.substring(0, 9) + ")\">" + hName);
        }
        s.append("</SELECT>\n");
        s.append("<A onClick=\"document.forms." + row + ".content.value+=document.forms." + row + ".tags.options[document.forms." + row + ".tags.selectedIndex].value; return false;\">");
        s.append(JSHelper.getJsButton(session, "AddTag", "Add Selected Tag to the Rules"));
        s.append("</A>\n");
        s.append("&nbsp;&nbsp;");
        s.append("<A onClick=\"window.open('/imadmin/showCoercionRules.jsp', 'CoercionRules', 'menubar=no,location=no,resizable=yes,scrollbars=yes,status=yes,width=800,height=820'); return false;\">");
        s.append(JSHelper.getJsButton(session, "Help", "Show Syntax") + " </A>");
        if (global) {
            s.append("&nbsp;&nbsp;");
            s.append("<A HREF=\"javascript:doSubmit(self.document." + row + ",'CoercionSave" + aeTitle + "');\">");
            s.append(JSHelper.getJsButton(session, "Save", "Save " + preOrTrail + " Coercion Rules") + "</A>");
        }
        s.append("</td></tr>");

     if (!global && !isFilePath) {
        String trailGlobalContent = DicomToolbox.getMappingGlobal("post", "Trailing");
        s.append("<TR valign=\"top\">");
        s.append("<TD><font size=4>");
        s.append("&nbsp;Trailing Global Data Coercion Rules</font></TD><TD>");
        s.append(Helper.htmlEncode(trailGlobalContent, true, true) + "</TD><TR>");
     }

        s.append("</TABLE>\n");

    return s.toString();
}
    
    /** Gets a checkbox table element to include into an html table
* @param elementName @param elementValue
* @param preloadedWF @param bReadOnly
* @return  the contents of the string for the checkbox
**/
static public String getCheckBox(String elementName, String elementValue, Set<String> preloadedWF, boolean bReadOnly)
{
    boolean bChecked = preloadedWF.contains(elementName);
    return bReadOnly
            ? (bChecked ? "<INPUT TYPE='hidden' NAME='" + elementName + "' VALUE='" + elementValue + "'>on" : "off")
            : "<INPUT TYPE='CHECKBOX' NAME='" + elementName + "' VALUE='" + elementValue + "'"
            + (bChecked ? " checked=\"true\"" : "") + ">";
}

static public String getAvailableFieldsForLayout(IMSession sess, String tblName, String formName,
        String itemName, String itemNr) {
    StringBuffer s = new StringBuffer();
    
    s.append("<SELECT name=tags"+itemNr+">\n");
    IMBaseFieldManager ifm = DBLayoutFactory.getDefaultFieldManager(tblName);
    String[] fields = ifm.getFields();
    for (int pos=0; pos <fields.length; pos++) {
        String fldCode = fields[pos];
        if (IMBaseFieldManager.staticIsCalculated(fldCode))
            continue;
        if (IMBaseFieldManager.INTERNALFIELDS.contains(fldCode))
            continue;
        String fldName = ifm.getHeaderName(fldCode);
        s.append("<OPTION value=\""+fldCode+"\">"+fldName+"</OPTION>");
    }
    s.append("</SELECT>\n");
    s.append("<A onClick=\"document.forms." + formName + "."+itemName+".value+=document.forms." + formName + ".tags"+itemNr+".options[document.forms."
        + formName + ".tags"+itemNr+".selectedIndex].value; return false;\">");

    s.append(Button.getJsButton(sess, "AddTag", ""));
    s.append("</A>\n");

    return s.toString();
}

static void printDeviceSettingsRow(JspWriter p_out, String p_name, String p_htmlName,
    String p_sysValue, String p_devValue) throws IOException
{
    p_out.print("<TR><TD>");
    p_out.print(p_name);
    p_out.print("</TD><TD>");
    p_out.print(p_sysValue);
    p_out.println("</TD>");
    p_out.print("<TD width=\"2%\"><INPUT TYPE=CHECKBOX NAME=\"");
    p_out.print(p_htmlName);
    p_out.print("CB\"");
    if (p_devValue != null)
    {
        p_out.print(" CHECKED");
    }
    p_out.println("></TD>");
    p_out.print("<TD><INPUT TYPE=\"TEXT\" NAME=\"");
    p_out.print(p_htmlName);
    p_out.print("\" VALUE=\"");
    p_out.print(p_devValue == null ? p_sysValue : p_devValue);
    p_out.print("\" onFocus=\"");
    p_out.print(p_htmlName);
    p_out.println("CB.checked=true\"></TD></TR>");
}

static void printDeviceSettingsRow(JspWriter p_out, String p_name, String p_htmlName,
    int p_sysValue, int p_devValue) throws IOException
{
    printDeviceSettingsRow(p_out, p_name, p_htmlName, "" + p_sysValue, p_devValue == DeviceConfig.UNSET ? null : "" + p_devValue);
}


static void printOption(JspWriter p_out, String p_value, String p_label, String p_selected)
throws IOException
{
    p_out.print("<OPTION value=\"" + p_value + "\"");
    if (p_selected == null && p_value.equals("Default"))
    {
        p_out.print(" SELECTED");
    }
    else if (p_value.equals(p_selected))
    {
        p_out.print(" SELECTED");
    }
    p_out.print(">");
    p_out.println(p_label);
}

static public void printAdditionalDicomSettingsTable(IMSession p_sess, String p_deviceId)
throws IOException, IMGeneralException
{
    SystemConfig sysConf = new SystemConfig();
    DeviceConfig devConf = new DeviceConfig(p_deviceId, true);

    // print table header start
    p_sess.out.println("<table width='100%' border=1 cellspacing=0 cellpadding=0 class=BgShadow>");
    p_sess.out.print("<TR><TD colspan=4>");
    p_sess.out.println("<br>&nbsp;&nbsp;<font size=\"4\">Additional Dicom settings</font><br>&nbsp;</TD></TR>");
    p_sess.out.print("<TR class=HeaderRow>");
    p_sess.out.print(Helper.headerCell3D("PROPERTY", "center", 1));
    p_sess.out.print(Helper.headerCell3D("SYSTEM SETTINGS", "center", 1));
    p_sess.out.print(Helper.headerCell3D("CURRENT VALUE", "center", 2));
    p_sess.out.println("</TR>");

    // print transfer syntax
    p_sess.out.print("<TR><TD>Transfer syntax</TD><TD>");
    p_sess.out.print(DicomSrvToolbox.TRANSFER_SYNTAXES.getProperty(sysConf.getPreferredTS()));
    p_sess.out.print("</TD><TD>&nbsp;</TD>");
    p_sess.out.println("<TD> <SELECT name=\"transferSyntax\">");
    String curSetting = devConf.getPreferredTS();
    printOption(p_sess.out, "Default", "Default", curSetting);
    printOption(p_sess.out, "xd", "SCU Defined", curSetting);
    printOption(p_sess.out, "xb", "Prefer Big Endian Explicit VR", curSetting);
    printOption(p_sess.out, "xe", "Prefer Little Endian Explicit VR", curSetting);
    printOption(p_sess.out, "xi", "Prefer Little Endian Implicit VR", curSetting);
    printOption(p_sess.out, "xB", "Only Big Endian Explicit VR", curSetting);
    printOption(p_sess.out, "xE", "Only Little Endian Explicit VR", curSetting);
    printOption(p_sess.out, "xI", "Only Little Endian Implicit VR", curSetting);
    p_sess.out.println("</SELECT></TD>");

    // print storescu flag
    printDeviceSettingsRow(p_sess.out, "Storescu flag", "storescuFlag",
        sysConf.getStorescuFlags(), devConf.getStorescuFlags());

    // print case sensitive
    p_sess.out.print("<TR><TD>Case sensitive</TD><TD>");
    p_sess.out.print(sysConf.getCaseInsensitive() == 2 ? "Yes" : "No");
    p_sess.out.println("</TD><TD>&nbsp;</TD>");
    p_sess.out.println("<TD><SELECT name=\"caseInsensitive\">");
    curSetting = "Default";
    if (devConf.getCaseInsensitive() == 2)
    {
        curSetting = "true";
    }
    else if (devConf.getCaseInsensitive() == 1)
    {
        curSetting = "false";
    }
    printOption(p_sess.out, "Default", "Default", curSetting);
    printOption(p_sess.out, "false", "No", curSetting);
    printOption(p_sess.out, "true", "Yes", curSetting);
    p_sess.out.println("</SELECT></TD>");

    // print empty matching
    p_sess.out.print("<TR><TD>Empty matching</TD><TD>");
    p_sess.out.print(sysConf.getEmptyMatching() == 2 ? "No" : "Yes");
    p_sess.out.println("</TD><TD>&nbsp;</TD>");
    p_sess.out.println("<TD><SELECT name=\"emptyMatching\">");
    curSetting = "Default";
    if (devConf.getEmptyMatching() == 2)
    {
        curSetting = "false";
    }
    else if (devConf.getEmptyMatching() == 1)
    {
        curSetting = "true";
    }
    printOption(p_sess.out, "Default", "Default", curSetting);
    printOption(p_sess.out, "false", "No", curSetting);
    printOption(p_sess.out, "true", "Yes", curSetting);
    p_sess.out.println("</SELECT></TD>");

    // print remove private tags
    p_sess.out.print("<TR><TD>Remove private tags</TD><TD>");
    p_sess.out.print("YES".equals(sysConf.getRemovePrivateTags()) ? "Yes" : "No");
    p_sess.out.println("</TD><TD>&nbsp;</TD>");
    p_sess.out.println("<TD><SELECT name=\"removePrivateTags\">");
    curSetting = devConf.getRemovePrivateTags();
    printOption(p_sess.out, "Default", "Default", curSetting);
    printOption(p_sess.out, "NO", "No", curSetting);
    printOption(p_sess.out, "YES", "Yes", curSetting);
    p_sess.out.println("</SELECT></TD>");

    // print query retrieve limit
    printDeviceSettingsRow(p_sess.out, "Query/Retrieve limit", "queryRetrieveLimit",
        sysConf.getQueryRetrieveLimit(), devConf.getQueryRetrieveLimit());

    // print send timeout
    printDeviceSettingsRow(p_sess.out, "Send timeout", "sendTimeout",
        sysConf.getSendTimeout(), devConf.getSendTimeout());

    // print receive timeout
    printDeviceSettingsRow(p_sess.out, "Receive timeout", "receiveTimeout",
        sysConf.getReceiveTimeout(), devConf.getReceiveTimeout());

    // print connection timeout
    printDeviceSettingsRow(p_sess.out, "Connection timeout", "connectionTimeout",
        sysConf.getConnectionTimeout(), devConf.getConnectionTimeout());

    // print wait timeout
    printDeviceSettingsRow(p_sess.out, "Wait timeout", "waitTimeout",
        sysConf.getWaitTimeout(), devConf.getWaitTimeout());

    // print sending updates
    p_sess.out.print("<TR><TD>Sending updates</TD><TD>");
    p_sess.out.print(sysConf.getSendingUpdates() == 2 ? "No" : "Yes");
    p_sess.out.println("</TD><TD>&nbsp;</TD>");
    p_sess.out.println("<TD><SELECT name=\"sendingUpdates\">");
    curSetting = "Default";
    if (devConf.getSendingUpdates() == 2)
    {
        curSetting = "false";
    }
    else if (devConf.getSendingUpdates() == 1)
    {
        curSetting = "true";
    }
    printOption(p_sess.out, "Default", "Default", curSetting);
    printOption(p_sess.out, "false", "No", curSetting);
    printOption(p_sess.out, "true", "Yes", curSetting);
    p_sess.out.println("</SELECT></TD>");

    // supported SOP Classes
    p_sess.out.println("<TR><TD>Supported Storage SOP Classes</TD>");

    // show the systemwide supported sop classes
    p_sess.out.println("<TD><select name=\"systemSOP\" multiple size=10 disabled>");

    // device sopfile and existance
    String deviceSopFile = IMEnv.getEnv("DICOM_VAR") + "/devices/" + p_deviceId + ".lst";
    boolean deviceSopFromDevice = new File(deviceSopFile).exists();

    String sSystemListFile = IMEnv.getEnv("DICOM_VAR") + "/storageSOPClasses.lst";
    // build the name of the standardlist and load it if exists
    if (!(new File(sSystemListFile).exists()))
         sSystemListFile = IMEnv.getEnv("DICOM_HOME") + "/cfg/storageSOPClasses.lst";

    if ((new File(sSystemListFile)).exists())
    {
        String text = Helper.readTextFile(sSystemListFile);
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; ++i)
        {
            if ("".equals(lines[i])) continue;
            if (lines[i].startsWith("#")) continue;
            p_sess.out.print("<option>");
            p_sess.out.print(lines[i]);
            p_sess.out.println("</option>");
        }
    }
    p_sess.out.println("</select></TD>");

    p_sess.out.println("<TD><INPUT TYPE=\"CHECKBOX\" NAME=\"sopCB\" VALUE=\"on\"");
    if (deviceSopFromDevice)
    {
        p_sess.out.println(" checked");
    }
    p_sess.out.println(">\n<INPUT TYPE=\"HIDDEN\" NAME=\"sopClasses\" VALUE=\"\"></TD>");

    // show the supported sop classes
    p_sess.out.println("<TD nowrap><select name=\"deviceSOP\" multiple size=10 disabled>");

    if (deviceSopFromDevice)
    {
        String text = Helper.readTextFile(deviceSopFile);
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; ++i)
        {
            if ("".equals(lines[i])) continue;
            if (lines[i].startsWith("#")) continue;
            p_sess.out.print("<option>");
            p_sess.out.print(lines[i]);
            p_sess.out.println("</option>");
        }
    }
    p_sess.out.println("</select>");
    p_sess.out.println("<A href=\"javascript:openSopClassEditWindow('" + p_deviceId + "')\">"
        + Button.getJsImage(p_sess, "editColumns", 24, 24, "") + "</A>");
    p_sess.out.println("</TD>");

    // end of table
    p_sess.out.println("</TR></table>");
    p_sess.out.flush();
}

/** Creates the html that shows a form with which a WF can be edited
* @param sess  the ServletSession object
* @return  the HTML-table that represents the report workflow (with associated FORM tag if not reg_ext_ch env)
**/
public static String getReportWorkflowForm(IMSession sess) // only works when connected to the db
throws SQLException
{
    boolean bReadOnly = sess.regRights.indexOf("@") == -1;

    // get data from the db to be shown
    Set<String> preloadedWF = getCheckedWorkflowBoxes(REPORT);

    StringBuffer sb = new
            StringBuffer("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 width=\"100%\" class=BgShadow>\n");

    sb.append("<tr><td><br>&nbsp;&nbsp;<font size=\"4\">Report Flow</font><br>&nbsp;</td></tr>\n")
            .append("<tr><td>\n");

    // write the outside frame for defining workflow, start with the FORM tag if needed
    if (!bReadOnly)
    {
        sb.append("<FORM NAME='wfReport' METHOD='POST'>\n");
    }
    sb.append("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>\n");

    String[][] sources = deviceCanServe("RM_P,RepP", true);
    int sourceCt = sources.length;

    // take the possible targets
    String[][] targets = deviceCanServe("RM_U,RepU", false);
    int targetCt = targets.length;
    int iFullCols = 0;

    sb.append("<TR class=HeaderRow>");

    sb.append(Helper.headerCell3D(" From \\ To ", "center", 1));

    for (int targCounter = 0; targCounter < targetCt; ++targCounter)
    {
        // is HL7 target ?
        if ("H".equals(targets[targCounter][1]))
        {
            sb.append(Helper.headerCell3D(" " + targets[targCounter][0] + " ", "center", 2));
            iFullCols += 2;
        }
        else
        {
            sb.append(Helper.headerCell3D(" " + targets[targCounter][0] + " ", "center", 1));
            ++iFullCols;
        }
    }

    sb.append("</TR>");

    // second header row: the event columns of each target
    sb.append("<TR class=HeaderRow>");
    sb.append(Helper.headerCell3D(" "));
    for (int targCounter = 0; targCounter < targetCt; ++targCounter)
    {
        // is HL7 target ?
        if ("H".equals(targets[targCounter][1]))
        {
            sb.append(Helper.headerCell3D(" Prelim ", "center", 1))
                    .append(Helper.headerCell3D(" Final ", "center", 1));
        }
        else
        {
            sb.append(Helper.headerCell3D(" DIMSE-N ", "center", 1));
        }
    }
    sb.append("</TR>");
    for (int sourceCounter = 0; sourceCounter < sourceCt; ++sourceCounter)
    {
        // escape the name for javascript, etc
        String rowName = Helper.encodeByRty(sources[sourceCounter][0]);
        sb.append("<TR><TD>" + sources[sourceCounter][0] + "</TD>");

        for (int targCounter = 0; targCounter < targetCt; ++targCounter)
        {
            // escape the name for javascript, etc
            String colName = Helper.encodeByRty(targets[targCounter][0]);

            sb.append("<TD align='center'>");
            if (sources[sourceCounter][0].equals(targets[targCounter][0]))
            {
                // the same device must not be on both sides
                sb.append("&nbsp;");

                // an HL7 device has a second (final) column
                if ("H".equals(sources[sourceCounter][1]))
                {
                    sb.append("</TD><TD align='center'>").append("&nbsp;");
                }
            }

            // HL7 target: preliminary and final boxes
            else if ("H".equals(targets[targCounter][1]))
            {
                sb.append(getCheckBox("P" + rowName + 'X' + colName, "on", preloadedWF, bReadOnly))
                        .append("</TD><TD align='center'>")
                        .append(getCheckBox("F" + rowName + 'X' + colName, "on", preloadedWF, bReadOnly));
            }
            else // if we are here the current target is a DICOM device => D type box
            {
                sb.append(getCheckBox("D" + rowName + 'X' + colName, "on", preloadedWF, bReadOnly));
            }
            sb.append("</TD>");
        }
        sb.append("</TR>");
    }

    // if editing is allowed the next line is the OK-button
    if (!bReadOnly)
    {
        sb.append("<INPUT TYPE=\"HIDDEN\" NAME=\"p_op\">\n")
                .append("<TR><TD colspan=")
                .append(iFullCols + 1)
                .append(
                " align=right>\n"
                + "<A HREF=\"javascript:doSubmit(self.document.wfReport,'wfRep');\" "
                + "onMouseOver=\"window.status='Set Report Workflow'; return true\">"
                + Button.getJsButton(sess, "Save", " ALT=\\\"Set Report Workflow\\\"")
                + "</a>&nbsp;&nbsp;\n</TD></TR>\n");
    }
    sb.append("</TABLE>\n");
    if (!bReadOnly)
    {
        sb.append("</FORM>\n");
    }
    sb.append("</td>\n</tr>\n</table>\n");
    return sb.toString();
}

/** Creates the html that shows a form with which a WF can be edited
* @param sess  the ServletSession object
* @return  the HTML-table that represents the order workflow (with associated FORM tag if not reg_ext_ch env)
**/
public static String getOrderWorkflowForm(IMSession sess) throws SQLException
{
    // Orders
    boolean bReadOnly = sess.regRights.indexOf("@") == -1;

    // get data from the db to be shown
    Set<String> al_PreloadedWf = getCheckedWorkflowBoxes(ORDER);

    StringBuffer sb = new  StringBuffer("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 width=\"100%\" class=BgShadow>\n");
    sb.append("<tr><td><br>&nbsp;&nbsp;<font size=\"4\">Order Flow</font><br>&nbsp;</td></tr>\n")
            .append("<tr><td>\n");

    // write the outside frame for defining workflow, start with the FORM tag if needed
    if (!bReadOnly)
    {
        sb.append("<FORM NAME='wfOrder' METHOD='POST'>\n");
    }
    sb.append("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>\n");
    String[][] sources = deviceCanServe("MWLP,OrdP", true);
    int sourceCt = sources.length;

    // take the possible targets
    String[][] targets = deviceCanServe("OrdU", false);
    int targetCt = targets.length;
    int iFullCols = 0;

    sb.append("<TR class=HeaderRow>");
    sb.append(Helper.headerCell3D(" From \\ To ", "center", 1));
    for (int targCounter = 0; targCounter < targetCt; ++targCounter)
    {
        // is HL7 target ?
        if ("H".equals(targets[targCounter][1]))
        {
            sb.append(Helper.headerCell3D(" " + targets[targCounter][0] + " ", "center", 11));
            iFullCols += 11;
        }
    }

    sb.append("</TR>");

    // second header row: the event columns of each target
    sb.append("<TR class=HeaderRow>");
    sb.append(Helper.headerCell3D(" "));
    for (int targCounter = 0; targCounter < targetCt; ++targCounter)
    {
        if ("H".equals(targets[targCounter][1]))
        {
            sb.append(Helper.headerCell3D(" Create ", "center", 1)).append(Helper.headerCell3D(" Update ", "center", 1))
                    .append(Helper.headerCell3D(" Checked in ", "center", 1)).append(Helper.headerCell3D(" In progress ", "center", 1))
                    .append(Helper.headerCell3D(" Completed ", "center", 1)).append(Helper.headerCell3D(" Cancel ", "center", 1))
                    .append(Helper.headerCell3D(" Viewed ", "center", 1)).append(Helper.headerCell3D(" Read ", "center", 1))
                    .append(Helper.headerCell3D(" Dictated ", "center", 1)).append(Helper.headerCell3D(" Preliminary ", "center", 1))
                    .append(Helper.headerCell3D(" Final ", "center", 1));
        }
    }
    sb.append("</TR>");

    for (int sourceCounter = 0; sourceCounter < sourceCt; ++sourceCounter)
    {
        // escape the name for javascript, etc
        String rowName = Helper.encodeByRty(sources[sourceCounter][0]);
        sb.append("<TR><TD>" + sources[sourceCounter][0] + "</TD>");
        for (int targCounter = 0; targCounter < targetCt; ++targCounter)
        {
            // escape the name for javascript, etc
            String colName = Helper.encodeByRty(targets[targCounter][0]);

            sb.append("<TD align='center'>");
            if (sources[sourceCounter][0].equals(targets[targCounter][0]))
            {
                // the same device must not be on both sides
                sb.append("&nbsp;");

                // an HL7 device has ten more event columns
                if ("H".equals(sources[sourceCounter][1]))
                {
                    sb.append("</TD><TD align='center'>").append("&nbsp;").append("</TD><TD align='center'>").append("&nbsp;")
                            .append("</TD><TD align='center'>").append("&nbsp;")
                            .append("</TD><TD align='center'>").append("&nbsp;")
                            .append("</TD><TD align='center'>").append("&nbsp;")
                            .append("</TD><TD align='center'>").append("&nbsp;")
                            .append("</TD><TD align='center'>").append("&nbsp;")
                            .append("</TD><TD align='center'>").append("&nbsp;")
                            .append("</TD><TD align='center'>").append("&nbsp;")
                            .append("</TD><TD align='center'>").append("&nbsp;");
                }
            }
            // HL7 target: one box per order event
            else if ("H".equals(targets[targCounter][1]))
            {
                sb.append(getCheckBox("N" + rowName + 'X' + colName, "on", al_PreloadedWf, bReadOnly)) // Create
                        .append("</TD><TD align='center'>").append(getCheckBox("U" + rowName + 'X' + colName, "on", al_PreloadedWf, bReadOnly))
                        .append("</TD><TD align='center'>").append(getCheckBox("H" + rowName + 'X' + colName, "on", al_PreloadedWf, bReadOnly))
                        .append("</TD><TD align='center'>").append(getCheckBox("I" + rowName + 'X' + colName, "on", al_PreloadedWf, bReadOnly))
                        .append("</TD><TD align='center'>").append(getCheckBox("M" + rowName + 'X' + colName, "on", al_PreloadedWf, bReadOnly))
                        .append("</TD><TD align='center'>").append(getCheckBox("C" + rowName + 'X' + colName, "on", al_PreloadedWf, bReadOnly))
                        .append("</TD><TD align='center'>").append(getCheckBox("V" + rowName + 'X' + colName, "on", al_PreloadedWf, bReadOnly))
                        .append("</TD><TD align='center'>").append(getCheckBox("R" + rowName + 'X' + colName, "on", al_PreloadedWf, bReadOnly))
                        .append("</TD><TD align='center'>").append(getCheckBox("E" + rowName + 'X' + colName, "on", al_PreloadedWf, bReadOnly))
                        .append("</TD><TD align='center'>").append(getCheckBox("T" + rowName + 'X' + colName, "on", al_PreloadedWf, bReadOnly))
                        .append("</TD><TD align='center'>").append(getCheckBox("A" + rowName + 'X' + colName, "on", al_PreloadedWf, bReadOnly));
            }
            sb.append("</TD>");
        }
        sb.append("</TR>\n");
    }

    // if editing is allowed the next line is the OK-button
    if (!bReadOnly)
    {
        sb.append("<INPUT TYPE=\"HIDDEN\" NAME=\"p_op\">\n")
                .append("<TR><TD colspan=")
                .append(iFullCols + 1)
                .append(" align=right>\n")
                .append("<A HREF=\"javascript:doSubmit(self.document.wfOrder,'wfOrd');\"")
                .append(" onMouseOver=\"window.status='Set Order Workflow'; return true\">")
                .append(Button.getJsButton(sess, "Save", " ALT=\\\"Set Order Workflow\\\""))
                .append("</a>&nbsp;&nbsp;\n</TD></TR>\n");
    }
    sb.append("</TABLE>\n");
    if (!bReadOnly)
    {
        sb.append("</FORM>\n");
    }
    sb.append("</td></tr></table>\n");
    return sb.toString();
}

/**
 * Generates the LAN-accesable IP address and redirection info tables for children
 * @param sess the IMSess
 * @param p_id the dicom dev id
 * @param p_host the ipnumber of the dicom dev
 * @return the JS and HTML code that returns the tables to the calling page
 */
public static String getChildLocalIPsForm(IMSession sess, String p_id, String p_host)
{
    String sLocalIPList = Helper.readTextFile(IMEnv.getEnv("DICOM_VAR") + "/devices/" + p_id + "_localIPs.cfg");
    String sData = "";

    String sHost = "";

    StringBuffer sbIP = new StringBuffer("");

    if (sLocalIPList != null)
    {
        StringTokenizer sT = new StringTokenizer(sLocalIPList, "\n");
        while (sT.hasMoreTokens())
        {
            sData = sT.nextToken().trim();
            if (sData.startsWith("# Host:"))
            { // grab the hostname if not the default
                sHost = sData.substring(8).trim();
                continue;
            }
            if (sData.startsWith("# ServerLocal:")) continue;
            sbIP.append(sData + "\n");
        }
    }
    //******************** table begins here
    StringBuffer sb = new StringBuffer("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0>");
    sb.append("<tr><td class=BgShadow colspan=3>\n")
        .append("<br>&nbsp;&nbsp;<font size=4>Redirection settings</font><br>&nbsp;\n")
        .append("</td></tr>\n")
        .append("<tr><td class=BgShadow>\n")
        .append("<nobr>URL to be used in redirection: <input type=text name='cRedirURL' value='")
        .append(Helper.htmlEncode(sHost)).append("'></nobr></td>\n");

    String sFormats = "192.168.1.*&nbsp;or&nbsp;192.168.1.0/24<BR>\n";

    String sServerIpPart = IMEnv.getEnv("SERVERIP");
    int i = sServerIpPart.lastIndexOf(".");
    if (i != -1)
    {
      sServerIpPart = sServerIpPart.substring(0, i) + ".*&nbsp;or&nbsp;";
      sFormats = sServerIpPart + sServerIpPart.substring(0, i) + ".0/24<BR>\n";
    }
    sb.append("<TD class=BgMedLight>LAN-accessible IP Addresses for child<BR>"
    + "<FONT size=-1><I>formats:<BR>").append(sFormats).append("</I></FONT></TD>\n")
    .append("<TD class=BgMedLight>\n")
    .append("<TEXTAREA name=\"cRedirLocalIPs\" cols=25 rows=5>")
    .append(Helper.htmlEncode(sbIP.toString()))
    .append("</TEXTAREA>\n")
    .append("<br><a href=\"JavaScript:previewIPs(document.dcmForm.cRedirLocalIPs.value)\">")
    .append(Button.getJsButton(sess, "Test", null)).append("</a></td></tr>");

    boolean sChecked = "https".equals(getDefaultRedirProtocol(p_id)); // select https if configured

    sb.append("<tr><td class=BgShadow>Default redirection rule: ")
        .append("<select name=cDefRedirProt><option value=\"http\">http</option>")
        .append("<option value=\"https\"").append((sChecked ? " selected" : "")).append(">https</option></select>")
        .append("://")
        .append(p_host).append("</td><td class=BgMedLight colspan=2><i>*.*.*.*</i></td></tr>");

    sb.append("</Table>\n");
    return sb.toString();
}

public static void doTasks(IMSession sess, int iRestartCode) throws IOException
{
    Defs defs = new Defs(sess, null);
    Syslog syslog = new Syslog("DicomToolbox", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
    int mask = STORESCPRESTART;
    if ((iRestartCode & mask) != 0)
    {
        DicomSrvToolbox.restart("dicom"); iRestartCode -= mask;
        syslog.syslog(6, "INFO ADMIN componentrestart " + defs.getUser() + " dicom");
    }

    mask = HL7RESTART;
    if ((iRestartCode & mask) != 0)
    {
        DicomSrvToolbox.restart("hl7"); iRestartCode -= mask;
        syslog.syslog(6, "INFO ADMIN componentrestart " + defs.getUser() + " hl7");
    }

    // wrong coercion rules are corrected in the form: nothing to run
    iRestartCode &= ~CHANGECOERCION;

    if (iRestartCode != 0)
    {
        syslog.syslog(3, "ERROR ADMIN componentrestart " + defs.getUser() + " error");
        throw new RuntimeException("Unhandled todo code(s) :" + iRestartCode);
    }
    return;
}


/**
 * Reads the local file having the same aetitle given.
 * @param aeTitle
 * @return the content of the coercion rule file
 */
public static String getMapping(String aeTitle)
{
    String sFile = IMEnv.getEnv("DICOM_VAR") + "/mappings/" + aeTitle + ".map";
    String sCRules = Helper.readTextFile(sFile);
    if (sCRules == null)
    {
        sCRules = "# DICOM mapping for AETITLE '" + aeTitle + "'\n";
    }
    return sCRules;
}

public static String getMappingGlobal(String type, String preOrTrail)
{
    String sFile = IMEnv.getEnv("DICOM_VAR") + "/mappings/global/" + type + ".map";
    String sCRules = Helper.readTextFile(sFile);
    if (sCRules == null)
    {
        sCRules = "# " + preOrTrail + " Global DICOM mapping \n";
    }
    return sCRules;
}

public static String getDefaultRedirProtocol(String ddd_id)
{
    return IMProperties.readValueFromFile(IMEnv.getEnv("DICOM_VAR") + "/devices/" + ddd_id + ".cfg",
        DEFAULTREDIRECTPROTOCOL, 0, "http");
}

}
