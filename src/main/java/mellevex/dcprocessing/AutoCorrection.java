package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Matches a study that arrived from a modality to the order it fulfils, and corrects the
 * study's patient and order data from that order.
 */
public class AutoCorrection {

  /** the study columns that the order's values replace */
  static final String[] ORDER_COLUMNS = { "PNAME", "PID", "PBDATE", "PSEX", "ACCNO", "REFPHNAME", "STYDESCR" };
  static Syslog m_log = new Syslog("AutoCorrection", 0, IMEnv.getEnv("LOG_FACILITY"));

  /**
   * The order is the one study with a negative status (MAINST) and the same accession number;
   * for a study without one, the same patient ID, date and modality.
   *
   * @param p the new study's columns (STYIUID, ACCNO, PID, THEDATE, MODALITY)
   * @return the order's study UID, or null when no single order matches
   */
  public static String correctStudy(Properties p) throws SQLException {
    String study = p.getProperty("STYIUID");
    String accNo = p.getProperty("ACCNO", "");
    String tbl = IMEnv.getEnv("STUDYTBL");
    PreparedStatement ps;
    if (accNo.length() > 0) {
      // "STYIUID<>?" keeps the new study from matching itself.
      ps = IMEnv.getDB().prepareStatement("SELECT STYIUID FROM " + tbl + " WHERE MAINST<0 AND STYIUID<>? AND ACCNO=?");
      ps.setString(2, accNo);
    } else {
      // Without an accession number or a patient ID no match is tried.
      if (p.getProperty("PID", "").length() == 0) return null;
      ps = IMEnv.getDB().prepareStatement("SELECT STYIUID FROM " + tbl
        + " WHERE MAINST<0 AND STYIUID<>? AND PID=? AND THEDATE=? AND MODALITY=?");
      ps.setString(2, p.getProperty("PID"));
      ps.setString(3, p.getProperty("THEDATE", ""));
      ps.setString(4, p.getProperty("MODALITY", ""));
    }
    ps.setString(1, study);
    ResultSet rs = ps.executeQuery();
    String order = rs.next() ? rs.getString(1) : null;
    // A second matching row makes the match ambiguous, so no order is used.
    if (rs.next()) order = null;
    ps.close();
    if (order == null) return null;
    StringBuffer set = new StringBuffer();
    for (int i = 0; i < ORDER_COLUMNS.length; i++) {
      // This builds, for example, "s.PNAME=o.PNAME,s.PID=o.PID,..." for every entry of
      // ORDER_COLUMNS.
      set.append(i > 0 ? "," : "").append("s.").append(ORDER_COLUMNS[i]).append("=o.").append(ORDER_COLUMNS[i]);
    }
    // A joined-table UPDATE that copies the order's columns into the new study's row. The order
    // row itself is not changed.
    ps = IMEnv.getDB().prepareStatement("UPDATE " + tbl + " s, " + tbl + " o SET " + set
                                        + " WHERE s.STYIUID=? AND o.STYIUID=?");
    ps.setString(1, study);
    ps.setString(2, order);
    ps.executeUpdate();
    ps.close();
    m_log.syslog(6, "study " + study + " corrected from its order " + order);
    return order;
  }
}
