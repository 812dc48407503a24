package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

/**
 * The DICOM server settings of one device, $DICOM_VAR/devices/&lt;id&gt;.cfg, with the keys of
 * SystemConfig; a value not set (null, 0, or UNSET for a number) means the system's. Other keys
 * of the file (defaultRedirectProtocol) are kept. A setter ("" is not set) tells whether the
 * value changed.
 */
public class DeviceConfig extends SystemConfig
{
  /**
   * Marks a number setting as unset. It is passed to SystemConfig.
   */
  public static final int UNSET = -256;

  /**
   * @param load false starts with no settings
   */
  public DeviceConfig(String deviceId, boolean load)
  {
    super(IMEnv.getEnv("DICOM_VAR") + "/devices/" + deviceId + ".cfg", UNSET, load);
  }

  boolean set(String key, String value)
  {
    // An empty string counts as not set, so it removes the key rather than storing an empty value.
    if (value != null && value.length() == 0) value = null;
    String old = get(key);
    // Nothing changes when the value is the same, and false tells the caller so.
    if (old == null ? value == null : old.equals(value)) return false;
    if (value == null) m_props.remove(key);
    else m_props.setProperty(key, value);
    return true;
  }

  boolean set(String key, int value, int unset)
  {
    // Each key has its own unset value. It is 0 for CaseInsensitive, EmptyMatching and
    // SendingUpdates, matching stringToDcBool's Default. It is UNSET for limits and timeouts, so 0
    // can be stored for them.
    return set(key, value == unset ? null : Integer.toString(value));
  }

  /** null when not set */
  public String getStorescuFlags() { return get("StorescuFlags"); }

  public boolean setPreferredTS(String ts) { return set("PreferredTS", ts); }
  public boolean setStorescuFlags(String flags) { return set("StorescuFlags", flags); }
  public boolean setRemovePrivateTags(String yesNo) { return set("RemovePrivateTags", yesNo); }
  public boolean setCaseInsensitive(int v) { return set("CaseInsensitive", v, 0); }
  public boolean setEmptyMatching(int v) { return set("EmptyMatching", v, 0); }
  public boolean setSendingUpdates(int v) { return set("SendingUpdates", v, 0); }
  public boolean setQueryRetrieveLimit(int v) { return set("QueryRetrieveLimit", v, UNSET); }
  public boolean setSendTimeout(int v) { return set("SendTimeout", v, UNSET); }
  public boolean setReceiveTimeout(int v) { return set("ReceiveTimeout", v, UNSET); }
  public boolean setConnectionTimeout(int v) { return set("ConnectionTimeout", v, UNSET); }
  public boolean setWaitTimeout(int v) { return set("WaitTimeout", v, UNSET); }

  public void save()
  {
    // Changes made by the setters stay in memory until save.
    m_props.recWrite(m_file);
  }

  /** "true" is 1, "false" 2, anything else (Default) 0. */
  public static int stringToDcBool(String s)
  {
    // The comparison is exact, so "TRUE" and null give 0.
    return "true".equals(s) ? 1 : "false".equals(s) ? 2 : 0;
  }

  /**
   * A device ID: 1 to 16 letters, digits, '_', '-' or '.', and not LOCAL (this server).
   */
  public static String convert2ID(String v, String fieldName) throws IMException
  {
    // LOCAL is refused only in exactly that spelling.
    if (v == null || !v.matches("[A-Za-z0-9_.-]{1,16}") || "LOCAL".equals(v))
      throw new IMException(fieldName + " must be 1 to 16 letters, digits, '_', '-' or '.' (not LOCAL).");
    return v;
  }

  /**
   * @param max Integer.MIN_VALUE for no upper limit
   */
  public static int convert2Int(String v, String fieldName, int min, int max) throws IMException
  {
    int i;
    try {
      // Surrounding blanks are allowed. Null fails as not a number.
      i = Integer.parseInt(v == null ? "" : v.trim());
    } catch (NumberFormatException e) {
      throw new IMException(fieldName + " must be a number.");
    }
    // Integer.MIN_VALUE cannot be a real upper limit, so it means none, and min always applies.
    // With min 1 the message reads "at least 1".
    if (i < min || (max != Integer.MIN_VALUE && i > max))
      throw new IMException(fieldName + " must be " + (max == Integer.MIN_VALUE ? "at least " + min : "between " + min + " and " + max) + ".");
    return i;
  }

  /**
   * An AE title: up to 16 characters without '\' or control characters; surrounding spaces are
   * dropped.
   * @param allowEmpty whether an empty title is allowed
   */
  public static String convert2AE(String v, String fieldName, boolean allowEmpty) throws IMException
  {
    String ae = v == null ? "" : v.trim();
    // The length is counted after trimming, so inner spaces count. The pattern accepts any text
    // without a backslash or control character.
    if ((ae.length() == 0 && !allowEmpty) || ae.length() > 16 || !ae.matches("[^\\\\\\p{Cntrl}]*"))
      throw new IMException(fieldName + " must be 1 to 16 characters, without '\\' or control characters.");
    return ae;
  }
}
