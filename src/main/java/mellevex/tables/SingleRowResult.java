package mellevex.tables;

import mellevex.util.IMMultiValProperties;

/**
 * A result of one row whose values are given, e.g. a row expanding a row of its parent result.
 */
public class SingleRowResult extends Result {

  protected Result m_parent;
  protected IMMultiValProperties m_values;
  /** Number of the parent's row this row belongs to. */
  protected int m_parentRowNum;
  protected String[] m_idFields;
  private boolean m_read = false;

  /**
   * @param parent the result the values come from (its field manager and parameters apply)
   * @param values field -&gt; values of the row; "RSRC" names the record source
   * @param parentRowNum number of the parent's row
   * @param idFields fields identifying the row
   */
  public SingleRowResult(Result parent, IMMultiValProperties values, int parentRowNum, String[] idFields) {
    // There are no required fields, and the parent's field manager and table params apply.
    super(parent.m_fieldManager, parent.m_tableParams, null);
    m_descriptor = parent.m_descriptor;
    m_parent = parent;
    m_values = values;
    m_parentRowNum = parentRowNum;
    m_idFields = idFields;
    m_recordSource = parent.m_recordSource;
  }

  /** Sets the fields sent again when the row is refreshed. */
  public void setRefreshingFields(String[] fields) {
    // Any earlier refreshing fields are replaced, not added to.
    m_refreshingFields.clear();
    m_refreshingFields.addAll(java.util.Arrays.asList(fields));
  }

  protected boolean generateResult() {
    return true;
  }

  protected boolean nextRow() {
    // This is true once only, so the single row is read one time until reset.
    if (m_read)
      return false;
    m_read = true;
    return true;
  }

  /** The values of the field joined by '\'. */
  protected String getFieldValue(String fid, String alt) {
    String[] v = getFieldValues(fid);
    // {"A","B"} gives "A\B". A field with no values gives alt.
    return v == null ? alt : String.join("\\", v);
  }

  protected String[] getFieldValues(String fid) {
    return m_values.get(fid);
  }

  public int countAll() {
    return 1;
  }

  public boolean reset() {
    m_read = false;
    m_rowNum = -1;
    return true;
  }

  public String[] getIDFields() {
    return m_idFields;
  }

  /** The "RSRC" value of the row, else the parent's record source. */
  public String getRecordSource() {
    // When "RSRC" has several values, they come back joined with '\'.
    return getFieldValue("RSRC", m_recordSource);
  }
}
