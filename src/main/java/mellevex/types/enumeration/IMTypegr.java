/*
 * Reads the ID column of GROUPSTBL, sorted by the query, as the values a group field may take. On
 * an SQL error it logs the error and returns the groups read so far, which may be none.
 */
package mellevex.types.enumeration;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;

/**
 * A user group: one of the groups of GROUPSTBL.
 */
public class IMTypegr extends IMType {

  /** The names of all groups, sorted. */
  public String[] enumValues() {
    List<String> groups = new ArrayList<String>();
    try {
      ResultSet rs = IMEnv.getDB().createStatement().executeQuery(
        "SELECT ID FROM " + IMEnv.getEnv("GROUPSTBL") + " ORDER BY ID");
      while (rs.next()) groups.add(rs.getString(1));
      rs.close();
    } catch (SQLException e) {
      Helper.DEBUG("IMTypegr.enumValues", Helper.throwable2String(e));
    }
    // A zero-length array lets toArray make a String array of the list's own size.
    return groups.toArray(new String[0]);
  }
}
