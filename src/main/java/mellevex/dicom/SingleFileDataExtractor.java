/*
 * Supplies a DataExtractor with the column values of one DicomFile, looking each value up by
 * database column name or by DICOM group and element.
 */
package mellevex.dicom;

import mellevex.util.StoreState;

/**
 * The column values of one DICOM object.
 */
public class SingleFileDataExtractor extends DataExtractor {

  DicomFile m_file;

  public SingleFileDataExtractor(DicomFile file, StoreState ss) {
    super(ss);
    m_file = file;
  }

  String getObjectValue(String dbName) {
    return m_file.getValueForDbName(dbName);
  }

  String getObjectValue(int group, int element) {
    return m_file.getValue(group, element);
  }
}
