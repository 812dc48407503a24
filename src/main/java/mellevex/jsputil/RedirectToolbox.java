package mellevex.jsputil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

/**
 * Redirection of the study links to the child server that keeps the images, when this server
 * keeps only the database (SelfDbOnly in $CONF/dotcom.cfg); a stand-alone server redirects
 * nowhere. readConfig loads, for each child device, $DICOM_VAR/devices/&lt;id&gt;_localIPs.cfg
 * ("# ServerLocal: true|false", "# Host: &lt;url&gt;", then the IP masks of the child's LAN) and
 * the defaultRedirectProtocol of &lt;id&gt;.cfg. The child whose LAN holds the client is the
 * closest, else the first one; a client in its LAN goes to its Host URL when one is set, any
 * other to &lt;defaultRedirectProtocol&gt;://&lt;host name&gt;. The database does not record which
 * child keeps a study, so the client alone picks the child.
 */
public class RedirectToolbox
{
  /**
   * The redirection settings of one child device, as readConfig reads them.
   */
  static class Child
  {
    String m_host;
    String m_url;
    String m_protocol;
    boolean m_serverLocal;
    List<IPMask> m_lan = new ArrayList<IPMask>();

    /**
     * A client string that is not an IP address is in no LAN.
     */
    boolean inLan(String ip)
    {
      try {
        IPMask client = new IPMask(ip);
        for (IPMask lan : m_lan) if (lan.contains(client)) return true;
      } catch (Exception e) {
        // not an address
      }
      return false;
    }
  }

  /**
   * null until the first readConfig. The list is only ever replaced as a whole, so a reader that
   * copies the reference sees one consistent list.
   */
  static List<Child> m_children = null;

  /** Reloads the redirection settings of the child devices. */
  public static synchronized void readConfig() throws SQLException
  {
    List<Child> children = new ArrayList<Child>();
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery(
      "SELECT ID, HOSTNAME FROM " + IMEnv.getEnv("TARGETTBL") + " WHERE TYPE='C' ORDER BY ID");
    while (rs.next()) {
      Child c = new Child();
      String file = IMEnv.getEnv("DICOM_VAR") + "/devices/" + rs.getString("ID");
      c.m_host = rs.getString("HOSTNAME");
      // "http" is used when the device's .cfg has no defaultRedirectProtocol.
      c.m_protocol = IMProperties.readValueFromFile(file + ".cfg", "defaultRedirectProtocol", 0, "http");
      String cfg = Helper.readTextFile(file + "_localIPs.cfg");
      // A missing _localIPs.cfg leaves the child with no LAN, no Host URL and ServerLocal false,
      // but the child is still listed.
      for (String line : (cfg == null ? "" : cfg).split("\n")) {
        line = line.trim();
        // 14 and 7 are the lengths of "# ServerLocal:" and "# Host:". Only the exact value "true"
        // sets ServerLocal.
        if (line.startsWith("# ServerLocal:")) c.m_serverLocal = "true".equals(line.substring(14).trim());
        else if (line.startsWith("# Host:")) c.m_url = line.substring(7).trim();
        else if (line.length() > 0 && !line.startsWith("#")) {
          try {
            c.m_lan.add(new IPMask(line));
          } catch (Exception e) {
            Helper.DEBUG("RedirectToolbox.readConfig", file + "_localIPs.cfg: " + e);
          }
        }
      }
      children.add(c);
    }
    rs.getStatement().close();
    m_children = children;
  }

  public static boolean isDbOnly() throws IMException
  {
    return IMEnv.getDotcomConfig().getSelfDevice().isDbOnly();
  }

  /** This server as the client sees it, URL-encoded. */
  public static String getThisHostEnc(IMSession sess)
  {
    return Helper.URLEncode(sess.httpx_host);
  }

  static Child closest(IMSession sess) throws IMException
  {
    // A server that is not database-only redirects nowhere, and the child configuration is never
    // read in that case.
    if (!isDbOnly()) return null;
    try {
      if (m_children == null) readConfig();
    } catch (SQLException e) {
      throw new IMException(e.getMessage());
    }
    List<Child> children = m_children;
    // The first child by ID whose LAN holds the client is chosen, else the first child; with no
    // children there is no redirection.
    for (Child c : children) if (c.inLan(sess.regIP)) return c;
    return children.isEmpty() ? null : children.get(0);
  }

  /** The host name of the closest child, null when there is no redirection. */
  public static String getClosestRedirectHostForStudy(IMSession sess, String study) throws IMException
  {
    Child c = closest(sess);
    return c == null ? null : c.m_host;
  }

  /** The ServerLocal setting of the child with that host name. */
  public static boolean isRedirectLocalByDefault(IMSession sess, String host)
  {
    List<Child> children = m_children;
    // Before readConfig has run, or for an unknown host, this gives false.
    if (children != null) for (Child c : children) if (c.m_host.equals(host)) return c.m_serverLocal;
    return false;
  }

  /** The URL prefix of the closest child, null when there is no redirection. */
  public static String getClosestRedirectForStudy(IMSession sess, String study) throws IMException
  {
    Child c = closest(sess);
    if (c == null) return null;
    return c.m_url != null && c.inLan(sess.regIP) ? c.m_url : c.m_protocol + "://" + c.m_host;
  }

  /** Orders are redirected like studies. */
  public static String getRedirectForOrder(IMSession sess, String order) throws IMException
  {
    return getClosestRedirectForStudy(sess, order);
  }
}
