package mellevex.tables;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A result read by SQL: the subclass builds the select query (m_selectQuery) and the count
 * query (m_countQuery, giving the column NUMOFREC) in createQuery(); this class runs them and
 * reads the rows.
 */
public abstract class SQLResult extends Result {

  /** Gives the DB columns of the fields and the SQL of the filters. */
  protected IMBaseFieldManager m_sqlFilter;
  protected String m_selectQuery;
  protected String m_countQuery;
  /** The values of the "?" of both queries, in order. */
  protected List<String> m_queryParams = new ArrayList<String>();
  protected ResultSet m_rs;
  /** Number of rows of the whole result, -1 when not known yet. */
  protected int m_numOfResult = -1;

  public SQLResult(TableDescriptor descriptor) {
    super(descriptor);
    initSQLResult();
  }

  public SQLResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields) {
    super(fieldManager, tableParams, requiredFields);
    initSQLResult();
  }

  private void initSQLResult() {
    m_sqlFilter = m_fieldManager instanceof IMBaseFieldManager ? (IMBaseFieldManager)m_fieldManager
      : IMBaseFieldManager.DEFAULTFIELDMANAGER;
  }

  /** Sets m_selectQuery and m_countQuery. */
  protected abstract void createQuery();

  /**
   * Creates the queries and runs the select query.
   */
  protected boolean generateResult() {
    // The statement of a previous run is released before m_rs is replaced by the new result.
    close();
    createQuery();
    // The count is asked again after every new query, and reading starts before the first row.
    m_numOfResult = -1;
    m_rowNum = -1;
    if (m_selectQuery == null)
      return false;
    try {
      // The same m_queryParams are bound to both queries, so the count query must use the same "?"
      // in the same order as the select query.
      m_rs = prepare(m_selectQuery).executeQuery();
    } catch (SQLException e) {
      Helper.DEBUG("SQLResult.generateResult", m_selectQuery + ": " + Helper.throwable2String(e));
      return false;
    }
    m_hasResult = true;
    return true;
  }

  /** The query with m_queryParams bound. */
  private PreparedStatement prepare(String query) throws SQLException {
    PreparedStatement st = IMEnv.getDB().prepareStatement(query);
    // JDBC parameters count from 1, so the value at list index i goes to parameter i + 1.
    for (int i = 0; i < m_queryParams.size(); i++)
      st.setString(i + 1, m_queryParams.get(i));
    return st;
  }

  /** " LIMIT first,count" of the current page, "" when all rows are listed. */
  protected String createLimitClause() {
    int page = m_tableParams.getPage();
    int pageSize = m_tableParams.getPageSize();
    if (page <= 0 || pageSize <= 0)
      return "";
    // Offset first, then count: page 3 with page size 20 gives " LIMIT 40,20", rows 41 to 60.
    return " LIMIT " + (page - 1) * pageSize + "," + pageSize;
  }

  protected boolean nextRow() {
    try {
      return m_rs != null && m_rs.next();
    } catch (SQLException e) {
      Helper.DEBUG("SQLResult.nextRow", Helper.throwable2String(e));
      return false;
    }
  }

  /**
   * The value of the field's column(s) in the current row; composite fields are joined by '_'.
   */
  protected String getFieldValue(String fid, String alt) {
    String dbName = m_sqlFilter.getDbName(fid);
    // Gives alt when no query has run yet or when the field has no DB column.
    if (m_rs == null || dbName == null)
      return alt;
    try {
      String value = IMType.getValueFromRS(m_rs, dbName);
      return value == null ? alt : value;
    } catch (SQLException e) {
      return alt;
    }
  }

  /** The value of the field as a one-element array, null when it has none. */
  protected String[] getFieldValues(String fid) {
    String value = getFieldValue(fid, null);
    return value == null ? null : new String[] { value };
  }

  /**
   * Number of rows of the whole result, by the count query unless already known.
   */
  public int countAll() {
    if (m_numOfResult >= 0)
      return m_numOfResult;
    // countAll may be called before generateResult, so the queries are built here first.
    if (m_countQuery == null)
      createQuery();
    try {
      PreparedStatement st = prepare(m_countQuery);
      ResultSet rs = st.executeQuery();
      if (rs.next())
        m_numOfResult = rs.getInt("NUMOFREC");
      st.close();
    } catch (SQLException e) {
      Helper.DEBUG("SQLResult.countAll", m_countQuery + ": " + Helper.throwable2String(e));
      // m_numOfResult stays -1 after an error, so the next call runs the count query again.
      return 0;
    }
    return m_numOfResult;
  }

  /** Goes back before the first row. */
  public boolean reset() {
    if (m_rs == null)
      return false;
    try {
      // On a forward-only result set JDBC throws here, so reset returns false.
      m_rs.beforeFirst();
      m_rowNum = -1;
      return true;
    } catch (SQLException e) {
      Helper.DEBUG("SQLResult.reset", Helper.throwable2String(e));
      return false;
    }
  }

  /** Closes the rows read and their statement. */
  public void close() {
    try {
      if (m_rs != null)
        m_rs.getStatement().close();
    } catch (SQLException e) {
      Helper.DEBUG("SQLResult.close", Helper.throwable2String(e));
    }
    m_rs = null;
  }
}
