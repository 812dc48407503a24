package mellevex.types.enumeration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;

/**
 * The "changed" mark of a study (column CHANGED of STUDYTBL): set when the study got new objects
 * after it was read.
 */
public class IMTypeCHGD extends IMType {

  /**
   * True only when a row exists and its CHANGED is exactly "true". A missing study or a database
   * error gives false.
   */
  public static boolean isIndicatedAsChanged(String study) {
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "SELECT CHANGED FROM " + IMEnv.getEnv("STUDYTBL") + " WHERE STYIUID=?");
      ps.setString(1, study);
      ResultSet rs = ps.executeQuery();
      // Only the first matching row is read.
      boolean changed = rs.next() && "true".equals(rs.getString(1));
      ps.close();
      return changed;
    } catch (SQLException e) {
      Helper.DEBUG("IMTypeCHGD.isIndicatedAsChanged", Helper.throwable2String(e));
      return false;
    }
  }
}
