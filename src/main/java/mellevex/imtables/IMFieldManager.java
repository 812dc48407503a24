package mellevex.imtables;

import mellevex.types.IMType;

import javax.servlet.http.HttpServletRequest;

/**
 * The fields of some tables of the field dictionary (see IMBaseFieldManager).
 */
public class IMFieldManager extends IMBaseFieldManager {

  public IMFieldManager(String fieldsTable, String typesTable, String tableName) {
    // Same as the array form with that table alone.
    this(fieldsTable, typesTable, new String[] {tableName});
  }

  public IMFieldManager(String fieldsTable, String typesTable, String[] tables) {
    super(fieldsTable, typesTable, tables);
  }

  /** True when one of the tables holds the field. */
  public boolean isInTables(String field, String[] tables) {
    // True at the first table holding the field; an empty array gives false.
    for (int i = 0; i < tables.length; i++) {
      if (isInTable(field, tables[i])) return true;
    }
    return false;
  }

  /** The DICOM tag "gggg,eeee" the field is read from, "" when none, null when unknown. */
  public String getDicomTag(String fid) {
    DBFieldDescriptor fd = getDescriptor(fid);
    return fd == null ? null : fd.m_dicomTag;
  }

  /** True when value matches the filter string on the field (see IMType.isMatching). */
  public boolean isMatching(String field, String filter, String value, boolean strict) {
    return IMType.getTypeFor(field, getVR(field)).isMatching(filter, value, strict);
  }

  /** The value of a known field posted as the request parameter of its name, else null. */
  public String convertInputField(HttpServletRequest request, String field) {
    // Fields unknown to both this manager and the dictionary are never read from the request.
    if (getDescriptor(field) == null) return null;
    return IMType.getTypeFor(field, getVR(field)).convertInputField(request, field);
  }
}
