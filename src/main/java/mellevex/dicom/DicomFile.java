package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A parsed DICOM object, seen as the values of database columns. A column reads the DICOM tag
 * that the field dictionary ($FIELDSTBL, DICOMTAG) gives it; besides: SIZE (the file size),
 * RCVDATE/RCVTIME (when the file arrived: its modification time), MAINST (the status kept in
 * the private tag (F215,BA02), 0 when absent), MINSOPIUID (the object's own SOP UID);
 * NOOFFRAMES is 1 when absent.
 */
public abstract class DicomFile {

  /** the private tag holding the study status (negative: an order) */
  static final int STATUS_GROUP = 0xF215, STATUS_ELEMENT = 0xBA02;
  /**
   * The product classes are tested before this prefix in createDicomFile, so they win over it.
   */
  static final String SR_SOPCLASS_PREFIX = "1.2.840.10008.5.1.4.1.1.88.";

  /** DB column -> [group, element, 1 for a number VR], read once from the field dictionary */
  static Map<String, int[]> m_tags = null;

  DicomParser m_parser;

  DicomFile(DicomParser dp) {
    m_parser = dp;
  }

  /**
   * The object of a parsed file, by its kind: an order (negative status), a product report
   * object ($PBREPORT_SOPCLASS, $PBDICTATION_SOPCLASS, $PBMODIFICATION_SOPCLASS), a structured
   * report (SR storage SOP classes), else an image or other object.
   */
  public static DicomFile createDicomFile(DicomParser dp) {
    String sopClass = dp.getDataset().getElementValue(0x0008, 0x0016, "");
    DicomFile df;
    // The status is tested first: an object with a negative status is an order whatever its SOP
    // class.
    if (getStatus(dp) < 0) df = new OrderDicomFile(dp);
    else if (sopClass.equals(IMEnv.getEnv("PBREPORT_SOPCLASS"))) df = new PbRDicomFile(dp);
    else if (sopClass.equals(IMEnv.getEnv("PBDICTATION_SOPCLASS"))) df = new PbDDicomFile(dp);
    else if (sopClass.equals(IMEnv.getEnv("PBMODIFICATION_SOPCLASS"))) df = new PbMDicomFile(dp);
    else if (sopClass.startsWith(SR_SOPCLASS_PREFIX)) df = new ReportDicomFile(dp);
    else df = new ImageDicomFile(dp);
    return df;
  }

  static int getStatus(DicomParser dp) {
    try {
      // A missing status reads as "0"; a non-numeric one also gives 0.
      return Integer.parseInt(dp.getDataset().getElementValue(STATUS_GROUP, STATUS_ELEMENT, "0").trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Read once, under the lock; a failed read is not cached, so callers get the partial map and the
   * next call reads again.
   */
  static synchronized Map<String, int[]> getTags() {
    if (m_tags != null) return m_tags;
    Map<String, int[]> tags = new TreeMap<String, int[]>();
    try {
      Statement stmt = IMEnv.getDB().createStatement();
      ResultSet rs = stmt.executeQuery("select DBNAME, DICOMTAG, VR from " + IMEnv.getEnv("FIELDSTBL")
                                       + " where DICOMTAG<>''");
      while (rs.next()) {
        // DICOMTAG is hexadecimal "group,element", e.g. "0008,0020" gives 0x0008 and 0x0020; a
        // malformed row ends the read through the catch.
        String[] t = rs.getString("DICOMTAG").split(",");
        tags.put(rs.getString("DBNAME"), new int[] { Integer.parseInt(t[0].trim(), 16),
          Integer.parseInt(t[1].trim(), 16), "IS US UL".indexOf(rs.getString("VR")) >= 0 ? 1 : 0 });
      }
      stmt.close();
    } catch (SQLException | RuntimeException e) {
      Helper.ERRORLOG("DicomFile", "reading the DICOM tags of the fields: " + Helper.throwable2String(e));
      return tags;
    }
    return m_tags = tags;
  }

  public DicomParser getDicomParser() {
    return m_parser;
  }

  /** Removes what the parser left in its output directory. */
  public void cleanup() {
    Helper.removeDirectoryRecursively(m_parser.getOutputDirectory());
  }

  /**
   * The value of a DB column, or null when the object has none. The value of a number field is
   * its first value, and null when that is not an integer (it goes into SQL unquoted).
   */
  public String getValueForDbName(String dbName) {
    DicomParser.Dataset ds = m_parser.getDataset();
    File f = new File(m_parser.getPath());
    if ("SIZE".equals(dbName)) return String.valueOf(f.length());
    // Both use the file's modification time in the local time zone.
    if ("RCVDATE".equals(dbName)) return new SimpleDateFormat("yyyyMMdd").format(new Date(f.lastModified()));
    if ("RCVTIME".equals(dbName)) return new SimpleDateFormat("HHmmss").format(new Date(f.lastModified()));
    if ("MAINST".equals(dbName)) return String.valueOf(getStatus(m_parser));
    // MINSOPIUID reads the tag that the dictionary gives SOPIUID.
    if ("MINSOPIUID".equals(dbName)) dbName = "SOPIUID";
    int[] tag = getTags().get(dbName);
    if (tag == null) return null;
    String v = ds.getElementValue(tag[0], tag[1]);
    if (v != null && tag[2] == 1) {
      // Only the first of several values counts, e.g. "12\34" gives "12"; at most 18 digits, so it
      // fits a long and can go into SQL unquoted.
      v = v.split("\\\\")[0].trim();
      if (!v.matches("[+-]?[0-9]{1,18}")) v = null;
    }
    // NOOFFRAMES is "1" when the tag is absent or not an integer.
    return v == null && "NOOFFRAMES".equals(dbName) ? "1" : v;
  }

  /** The raw DICOM value of a tag (see DicomParser.Dataset.getElementValue). */
  public String getValue(int group, int element) {
    return m_parser.getDataset().getElementValue(group, element);
  }

  /** The values of the Dcstudy and Dcobject columns that the object has, by column name. */
  public Properties toProperties() {
    Properties p = new Properties();
    // Only columns with a DICOM tag in the dictionary are listed.
    for (String name : getTags().keySet()) {
      String v = getValueForDbName(name);
      if (v != null) p.setProperty(name, v);
    }
    return p;
  }
}
