package mellevex.dicom;

import mellevex.util.StoreState;

/**
 * The values of database columns taken from DICOM objects. Besides the objects' values:
 * SRCSTUDY is the study's source study (itself when it is not a shortcut), and THEDATE/THETIME,
 * set by calcTheDateTime, are the first date given of study, series, acquisition and content
 * (with its time), else the date the object arrived.
 */
public abstract class DataExtractor {

  /**
   * DATES[i] and TIMES[i] belong together, in order of precedence; both arrays must keep the same
   * length.
   */
  static final int[] DATES = { 0x0020, 0x0021, 0x0022, 0x0023 };
  static final int[] TIMES = { 0x0030, 0x0031, 0x0032, 0x0033 };

  StoreState m_storestate;
  /**
   * Both stay null until calcTheDateTime runs.
   */
  String m_theDate = null;
  String m_theTime = null;

  DataExtractor(StoreState ss) {
    m_storestate = ss;
  }

  /** The value of a column from the objects. */
  abstract String getObjectValue(String dbName);

  /** The value of a tag from the objects. */
  abstract String getObjectValue(int group, int element);

  public void calcTheDateTime() {
    // Stops at the first date found; the time always comes from the same level, even when it is
    // absent there.
    for (int i = 0; i < DATES.length && m_theDate == null; i++) {
      m_theDate = getObjectValue(0x0008, DATES[i]);
      m_theTime = getObjectValue(0x0008, TIMES[i]);
    }
    if (m_theDate == null) {
      m_theDate = getObjectValue("RCVDATE");
      m_theTime = getObjectValue("RCVTIME");
    }
    // The time is cut to HHMMSS, e.g. "123456.789" becomes "123456".
    if (m_theTime != null && m_theTime.length() > 6) m_theTime = m_theTime.substring(0, 6);
  }

  public String getValueForDbName(String dbName) {
    if ("SRCSTUDY".equals(dbName)) return m_storestate.getSourceStudy(true);
    if ("THEDATE".equals(dbName)) return m_theDate;
    if ("THETIME".equals(dbName)) return m_theTime;
    return getObjectValue(dbName);
  }
}
