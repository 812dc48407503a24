package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;
import mellevex.util.IMPropsConfiguration;

/**
 * The multi-server ("dotcom") configuration, read from $CONF/dotcom.cfg:
 * SelfDbOnly (true when this node keeps only the database and no images), ParentDbOnly (true when
 * a parent node keeps the database of this one), Clusters, ArchiveServers and QRDevices
 * (one name per line). A site with no such file is a single stand-alone server.
 */
public class DotcomConfig extends IMPropsConfiguration {

  /**
   * A node of the configuration.
   */
  public static class Device {
    boolean m_dbOnly;

    Device(boolean dbOnly) {
      m_dbOnly = dbOnly;
    }

    public boolean isDbOnly() {
      return m_dbOnly;
    }
  }

  public DotcomConfig(IMProperties props) {
    super(props);
  }

  String[] getList(String key) {
    String v = m_props.getProperty(key, "").trim();
    // One entry per line, with blanks around each line break dropped; a missing or blank key gives
    // an empty array, never one empty entry.
    return v.length() == 0 ? new String[0] : v.split("\\s*\n\\s*");
  }

  public Device getSelfDevice() throws IMException {
    // Only the exact text "true" sets the flag; a missing key or "TRUE" gives false.
    return new Device("true".equals(m_props.getProperty("SelfDbOnly")));
  }

  public String[] getArchiveServers() {
    return getList("ArchiveServers");
  }

  /**
   * @param all kept for the callers; every configured Q/R archive device is returned
   */
  public String[] getQRDevices(boolean all) {
    return getList("QRDevices");
  }

  public static boolean isParentDbOnly() throws IMException {
    return "true".equals(IMEnv.getDotcomConfig().m_props.getProperty("ParentDbOnly"));
  }

  public static boolean hasMultipleClusters() {
    // One listed cluster or none counts as single.
    return IMEnv.getDotcomConfig().getList("Clusters").length > 1;
  }
}
