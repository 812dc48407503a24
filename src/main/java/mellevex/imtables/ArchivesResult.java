package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;

/**
 * The rows of an archive catalogue (see ArchivesFieldManager) that pass the filters of the table
 * parameters, one page of them.
 */
public class ArchivesResult extends SQLResult {

  String m_table;
  String m_extraWhere;

  /**
   * @param requiredFields fields fetched besides the shown ones, may be null
   * @param extraWhere an SQL condition the rows must meet as well, or null
   */
  public ArchivesResult(FieldManager fm, TableParams tp, String[] requiredFields, String extraWhere) {
    super(fm, tp, requiredFields);
    m_table = ((ArchivesFieldManager) fm).getTable();
    // Parenthesised so an OR inside the caller's condition cannot widen the filters before it.
    m_extraWhere = extraWhere == null ? "" : " AND (" + extraWhere + ")";
    m_recordSource = "ARCHIVE";
  }

  protected void createQuery() {
    // 1=1 lets every filter clause, and the extra condition, begin with AND.
    String where = " WHERE 1=1" + m_sqlFilter.createFilterClause(m_tableParams.getFilters()) + m_extraWhere;
    m_selectQuery = "SELECT * FROM " + m_table + where + createLimitClause();
    // No limit clause: the count is of all matching rows, not of the page.
    m_countQuery = "SELECT COUNT(*) AS NUMOFREC FROM " + m_table + where;
  }

  /** The queries, for the debug log. */
  public String getDebug() {
    return "ArchivesResult: " + m_selectQuery + " / " + m_countQuery;
  }

  public String[] getIDFields() {
    return new String[] { "SYUI" };
  }
}
