package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DICOM query/retrieve with the devices of $TARGETTBL (through dcmtk's movescu).
 */
public class QRToolbox {

  static Syslog m_logger = new Syslog("QRToolbox", 0, IMEnv.getEnv("LOG_FACILITY"));

  /**
   * Moves a study (or one of its series) from a device to a DICOM node (C-MOVE). A study moved to
   * this server gets the STUDYDIR referrer qr_&lt;device&gt;_get.
   *
   * @param dest the AE title to move to, "SELF" for this server
   * @param device the ID of the device in $TARGETTBL
   * @param series a series UID, null for the whole study
   * @param user the user asking, for the log
   */
  public static void retrieveStudy(String syui, String dest, String device, String series, String user)
    throws IMGeneralException {
    String host, port, ae;
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "SELECT HOST, PORT, AE FROM " + IMEnv.getEnv("TARGETTBL") + " WHERE ID=?");
      ps.setString(1, device);
      ResultSet rs = ps.executeQuery();
      // An ID missing from $TARGETTBL stops the retrieve before movescu is run.
      if (!rs.next()) throw new IMGeneralException("Unknown device " + device, null, "Retrieve", null);
      host = rs.getString(1);
      port = rs.getString(2);
      ae = rs.getString(3);
      ps.close();
    } catch (SQLException e) {
      throw new IMGeneralException(e.getMessage(), null, "Retrieve", null);
    }
    // The calling AE title comes from pb-scp.cfg, with DICOM_AE_TITLE as the default.
    String self = IMEnv.getConfigProperty(IMEnv.getEnv("DICOM_VAR") + "/pb-scp.cfg", "AE_TITLE",
                                          IMEnv.getEnv("DICOM_AE_TITLE"));
    // "-S" selects the study root model. 0008,0052 sets the retrieve level to STUDY or SERIES, and
    // 0020,000D carries the study UID.
    List<String> cmd = new ArrayList<String>(Arrays.asList("movescu", "-aet", self, "-aec", ae, "-aem",
      "SELF".equals(dest) ? self : dest, "-S", "-k", "0008,0052=" + (series == null ? "STUDY" : "SERIES"),
      "-k", "0020,000D=" + syui, host, port));
    // The series key goes in before the last two arguments, because host and port must remain the
    // final arguments of movescu.
    if (series != null) cmd.addAll(cmd.size() - 2, Arrays.asList("-k", "0020,000E=" + series));
    RunCommandResult r = Helper.runCommandEx(cmd.toArray(new String[0]), null);
    if (r.getExitCode() != 0) {
      m_logger.syslog(3, "retrieving " + syui + " from " + device + " failed: " + r.getError());
      throw new IMGeneralException("Retrieving " + syui + " from " + device + " failed: " + r.getError(), null,
                                   "Retrieve", null);
    }
    // The referrer is added only after a successful move, and only when this server is the
    // destination.
    if ("SELF".equals(dest)) ReferenceCounter.addReference("STUDYDIR", syui, "qr_" + device + "_get");
    m_logger.syslog(6, "retrieved " + syui + " from " + device + " to " + dest + " for " + user);
  }
}
