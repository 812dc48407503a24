package mellevex.dicom;

import java.util.List;

/**
 * A report (an SR storage object) seen at three levels: 0 the report object, 1 its results
 * (whose UID is the object's SOP instance UID) and 2 one of its interpretations, the items of
 * the Referenced Interpretation Sequence (4008,0050): Referenced SOP Instance UID (0008,1155,
 * default &lt;results UID&gt;.&lt;n&gt;),
 * Interpretation Type ID (4008,0210, default REPORT), Interpretation Status ID (4008,0212),
 * Interpretation Author (4008,010C), and the private normality (F215,1020) and BI-RADS
 * category (F215,1021). At levels 1 and 2 the report table's columns (SOPIUID, RESIUID,
 * PBRIUID, ITYPE, INTID, IAUTHOR, ISTATUS, INORMALST, RBIRADS) come from that item; level 2
 * without interpretations is the results item.
 */
public class ReportDicomFile extends DicomFile {

  /**
   * (4008,0050) as group << 16 | element; DicomParser also uses it to read this tag as a sequence
   * in implicit VR data.
   */
  static final int INTERPRETATIONS = 0x40080050;
  /** the report statuses by name (the study status values) */
  static final String[] STATUS_NAMES = { "DICTATED", "RECORDED", "PRELIMINARY", "TRANSCRIBED", "APPROVED", "FINAL" };
  /**
   * STATUS_IDS[i] is the number of STATUS_NAMES[i]; both arrays must keep the same length, and
   * DICTATED and RECORDED share a number.
   */
  static final int[] STATUS_IDS = { 40, 40, 50, 60, 80, 100 };

  int m_level = 0;
  int m_index = 0;

  ReportDicomFile(DicomParser dp) {
    super(dp);
  }

  /** The number of a report status: a status name or number; 0 for none or unknown. */
  public static int convertStatusId(String status) {
    if (status == null) return 0;
    status = status.trim();
    for (int i = 0; i < STATUS_NAMES.length; i++) {
      // Names match regardless of case, e.g. "final" gives the number at FINAL.
      if (STATUS_NAMES[i].equalsIgnoreCase(status)) return STATUS_IDS[i];
    }
    try {
      // A number stands as given, e.g. "80" gives 80; anything else gives 0.
      return Integer.parseInt(status);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  List<DicomParser.Dataset> getInterpretations() {
    return m_parser.getDataset().getItems(INTERPRETATIONS >>> 16, INTERPRETATIONS & 0xFFFF);
  }

  public int getNumberOfInterpretations() {
    return getInterpretations().size();
  }

  /** The lowest status of the interpretations, 0 when none has one. */
  public int getReportStatus() {
    int min = 0;
    for (DicomParser.Dataset it : getInterpretations()) {
      int st = convertStatusId(it.getElementValue(0x4008, 0x0212));
      // Statuses of 0 or less are skipped, e.g. 60 and 100 give 60.
      if (st > 0 && (min == 0 || st < min)) min = st;
    }
    return min;
  }

  /** Sets the level (0, 1, 2), keeping the interpretation; returns the former level. */
  public int setCurrentItem(int level) {
    int old = m_level;
    m_level = level;
    return old;
  }

  /** Sets the level and the interpretation (from 0); returns the former level. */
  public int setCurrentItem(int level, int index) {
    // The index is kept across level changes and is used only at level 2.
    m_index = index;
    return setCurrentItem(level);
  }

  public String getValueForDbName(String dbName) {
    // The object's SOP instance UID, which is the results UID at levels 1 and 2.
    String uid = super.getValueForDbName("SOPIUID");
    if (m_level == 0) {
      // At level 0, MAINST is the lowest interpretation status, not the private status tag.
      return "MAINST".equals(dbName) ? String.valueOf(getReportStatus()) : super.getValueForDbName(dbName);
    }
    List<DicomParser.Dataset> items = getInterpretations();
    // Level 1, or an index past the last interpretation, gives the results item.
    DicomParser.Dataset it = m_level == 2 && m_index < items.size() ? items.get(m_index) : null;
    if ("RESIUID".equals(dbName) || "PBRIUID".equals(dbName)) return uid;
    if (it == null) {
      if ("SOPIUID".equals(dbName)) return uid;
      if ("ITYPE".equals(dbName)) return "RESULTS";
      // The results item has only its UIDs, type RESULTS and the study UID; every other column is
      // null.
      return "STYIUID".equals(dbName) ? super.getValueForDbName(dbName) : null;
    }
    if ("SOPIUID".equals(dbName)) return it.getElementValue(0x0008, 0x1155, uid + "." + (m_index + 1));
    if ("ITYPE".equals(dbName)) return it.getElementValue(0x4008, 0x0210, "REPORT");
    // Counts from 1.
    if ("INTID".equals(dbName)) return String.valueOf(m_index + 1);
    if ("IAUTHOR".equals(dbName) || "AUTHOR".equals(dbName)) return it.getElementValue(0x4008, 0x010C);
    if ("ISTATUS".equals(dbName)) return it.getElementValue(0x4008, 0x0212);
    if ("INORMALST".equals(dbName)) return it.getElementValue(0xF215, 0x1020);
    if ("RBIRADS".equals(dbName)) return it.getElementValue(0xF215, 0x1021);
    // Any other column comes from the report object itself.
    return super.getValueForDbName(dbName);
  }
}
