package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.RepositoryHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Study helpers for pages and registration.
 */
public class StudyToolbox {

  /** The study's folder in the DATA repository. */
  public static String getStudyDir(String styiuid) {
    return RepositoryHandler.getLocation(RepositoryHandler.DATA, styiuid);
  }

  /** Marks the study changed (CHANGED='true') when it got an object after it was read (MAINST &gt; 0). */
  public static void adjustChangedState(String styiuid) throws SQLException {
    PreparedStatement ps = IMEnv.getDB().prepareStatement(
      "UPDATE " + IMEnv.getEnv("STUDYTBL") + " SET CHANGED='true' WHERE STYIUID=? AND MAINST>0");
    ps.setString(1, styiuid);
    ps.executeUpdate();
    ps.close();
  }

  /** Whether the study is only an order (MAINST &lt; 0); false for an unknown study or an SQL error. */
  public static boolean isOrder(String styiuid) {
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "SELECT MAINST FROM " + IMEnv.getEnv("STUDYTBL") + " WHERE STYIUID=?");
      ps.setString(1, styiuid);
      ResultSet rs = ps.executeQuery();
      // Only a negative MAINST is an order; 0 and above are not.
      boolean order = rs.next() && rs.getInt(1) < 0;
      ps.close();
      return order;
    } catch (SQLException e) {
      return false;
    }
  }

  /**
   * Lines identifying the study's current content: "STATUS &lt;MAINST&gt;", then one line
   * "&lt;SOPIUID&gt; &lt;SIZE&gt;" per object, by SOP UID. Empty on an SQL error.
   */
  public static String[] getCurrentFingerprint(String styiuid) {
    List<String> lines = new ArrayList<String>();
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "SELECT MAINST FROM " + IMEnv.getEnv("STUDYTBL") + " WHERE STYIUID=?");
      ps.setString(1, styiuid);
      ResultSet rs = ps.executeQuery();
      // An unknown study gets no STATUS line, though object lines may still follow.
      if (rs.next()) lines.add("STATUS " + rs.getInt(1));
      ps.close();
      ps = IMEnv.getDB().prepareStatement(
        "SELECT SOPIUID, SIZE FROM " + IMEnv.getEnv("OBJECTTBL") + " WHERE STYIUID=? ORDER BY SOPIUID");
      ps.setString(1, styiuid);
      rs = ps.executeQuery();
      while (rs.next()) lines.add(rs.getString(1) + " " + rs.getLong(2));
      ps.close();
    } catch (SQLException e) {
      // On any SQL error the lines gathered so far are dropped, so a caller gets an empty
      // fingerprint, never a partial one.
      lines.clear();
    }
    return lines.toArray(new String[0]);
  }
}
