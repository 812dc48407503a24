package mellevex.dicom;

import mellevex.util.StoreState;

/**
 * The column values of several DICOM objects: each value from the first object that has it.
 */
public class MultiFileDataExtractor extends DataExtractor {

  /**
   * Order matters: an earlier file's value wins.
   */
  DicomFile[] m_files;

  /** @param files the objects, the one whose values win first */
  public MultiFileDataExtractor(DicomFile[] files, StoreState ss) {
    super(ss);
    m_files = files;
  }

  String getObjectValue(String dbName) {
    for (int i = 0; i < m_files.length; i++) {
      String v = m_files[i].getValueForDbName(dbName);
      // A later file only fills in values that the earlier ones lack.
      if (v != null) return v;
    }
    // Null when no file has the value, and always for an empty array.
    return null;
  }

  String getObjectValue(int group, int element) {
    for (int i = 0; i < m_files.length; i++) {
      String v = m_files[i].getValue(group, element);
      if (v != null) return v;
    }
    return null;
  }
}
