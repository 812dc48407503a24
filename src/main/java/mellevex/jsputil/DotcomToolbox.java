package mellevex.jsputil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;

/**
 * The other servers of a multi-server site: this server's parent and child devices.
 */
public class DotcomToolbox
{
  /**
   * The device at an IP address that is another server of this site, which is trusted.
   * @param type the device type to look for, null for a parent or child
   * @return the ID of the device, null when the address is none of them
   */
  public static String checkIPAddress(String ip, String type) throws SQLException
  {
    // With no type given, both parents ('P') and children ('C') match; otherwise the type is bound
    // as the second parameter.
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT ID FROM " + IMEnv.getEnv("TARGETTBL")
      + " WHERE HOST=? AND " + (type == null ? "TYPE IN ('P','C')" : "TYPE=?"));
    ps.setString(1, ip);
    if (type != null) ps.setString(2, type);
    ResultSet rs = ps.executeQuery();
    // When several rows share the host, the first row returned decides the ID.
    String id = rs.next() ? rs.getString(1) : null;
    ps.close();
    return id;
  }
}
