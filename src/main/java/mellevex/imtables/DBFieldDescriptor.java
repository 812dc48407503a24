package mellevex.imtables;

import java.util.List;
import java.util.Set;

/**
 * The description of one field (COLID) of the field dictionary.
 */
public class DBFieldDescriptor {

  /** DB column, "a,b" for a composite field */
  String m_dbName;
  String m_headerName;
  String m_vr;
  /** "gggg,eeee" or "" */
  String m_dicomTag;
  /** names of the tables holding the field */
  Set<String> m_tables;
  /** FLAG_* bits */
  int m_flags;
  /** of a calculated field: SQL over DB names, layout expression, COLIDs read; else null */
  String m_sqlExpression;
  String m_expression;
  List<String> m_depending;

  /**
   * Bits of m_flags, tested with &; a field may have both.
   */
  public static final int FLAG_INTERNAL = 1;
  public static final int FLAG_MULTIVALUED = 2;

  /**
   * The type name, LDAP attribute, column width and maximal length are not kept: nothing in this
   * program reads them (the type comes from COLID and VR, see IMType).
   */
  @SuppressWarnings("unchecked")
  public DBFieldDescriptor(String dbName, String imType, String headerName, String vr, String dicomTag,
                           String ldap, String width, Set tables, String maxLength, int flags) {
    m_dbName = dbName;
    m_headerName = headerName;
    m_vr = vr;
    m_dicomTag = dicomTag;
    // Kept, not copied: readDictionary adds each table of the field to this set after
    // construction.
    m_tables = tables;
    m_flags = flags;
  }

  /** True for a field computed from others. */
  boolean isCalculated() {
    // Either expression makes the field calculated; calculated fields are left out of the join
    // fields (see getCommonFields).
    return m_sqlExpression != null || m_expression != null;
  }
}
