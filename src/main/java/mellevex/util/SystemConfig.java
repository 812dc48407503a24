package mellevex.util;

import mellevex.imsession.IMEnv;

/**
 * The system-wide settings of the DICOM server, $DICOM_VAR/server.cfg (a .rec file that the
 * server reads): PreferredTS (a key of DicomSrvToolbox.TRANSFER_SYNTAXES), StorescuFlags,
 * RemovePrivateTags (YES or NO), CaseInsensitive, EmptyMatching and SendingUpdates (1 = true,
 * 2 = false, 0 = not set), QueryRetrieveLimit and SendTimeout, ReceiveTimeout,
 * ConnectionTimeout, WaitTimeout (seconds).
 */
public class SystemConfig
{
  protected IMProperties m_props = new IMProperties();
  protected String m_file;
  /** the value of a number that is not set */
  int m_unset;

  public SystemConfig()
  {
    // Unset numbers read as 0, and the file is read at once.
    this(IMEnv.getEnv("DICOM_VAR") + "/server.cfg", 0, true);
  }

  SystemConfig(String file, int unset, boolean load)
  {
    m_file = file;
    m_unset = unset;
    // With load false no properties exist, so every getter returns its unset value.
    if (load) m_props.recRead(file);
  }

  String get(String key)
  {
    String v = m_props.getProperty(key);
    // An empty value counts as not set.
    return v == null || v.length() == 0 ? null : v;
  }

  int getInt(String key, int unset)
  {
    try {
      // A missing key gives null here, and parseInt(null) throws NumberFormatException. So
      // missing, empty and non-numeric values ("abc") all give unset.
      return Integer.parseInt(get(key));
    } catch (NumberFormatException e) {
      return unset;
    }
  }

  public String getPreferredTS() { return get("PreferredTS"); }
  /** "" when none are set */
  public String getStorescuFlags() { String f = get("StorescuFlags"); return f == null ? "" : f; }
  public String getRemovePrivateTags() { return get("RemovePrivateTags"); }
  /**
   * These three flags always fall back to 0 (not set), whatever m_unset is.
   */
  public int getCaseInsensitive() { return getInt("CaseInsensitive", 0); }
  public int getEmptyMatching() { return getInt("EmptyMatching", 0); }
  public int getSendingUpdates() { return getInt("SendingUpdates", 0); }
  /**
   * The limit and the timeouts fall back to the unset value chosen in the constructor.
   */
  public int getQueryRetrieveLimit() { return getInt("QueryRetrieveLimit", m_unset); }
  public int getSendTimeout() { return getInt("SendTimeout", m_unset); }
  public int getReceiveTimeout() { return getInt("ReceiveTimeout", m_unset); }
  public int getConnectionTimeout() { return getInt("ConnectionTimeout", m_unset); }
  public int getWaitTimeout() { return getInt("WaitTimeout", m_unset); }
}
