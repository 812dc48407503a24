package mellevex.tables;

import mellevex.util.Helper;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A rowset shown by a Table: the result is generated on the first call of next(),
 * then the rows are walked by next() and their values read by getValue().
 */
public abstract class Result {

  protected TableParams m_tableParams;
  /** Descriptor of the table showing this result; may be null. */
  protected TableDescriptor m_descriptor;
  protected FieldManager m_fieldManager;
  /** Fields always fetched, besides the shown ones. */
  protected String[] m_requiredFields;
  /** Expansion mode: "none", "relevant priors" or "all priors". */
  protected String m_expMode = "none";
  /** "LOCAL" or the name of a remote source. */
  protected String m_recordSource;
  /** Fields sent again when rows are refreshed (AJAX update). */
  protected Collection<String> m_refreshingFields = new ArrayList<String>();
  /** Number of the current row, -1 before the first one. */
  protected int m_rowNum = -1;
  /** True once the result has been generated; stops next() from generating it again. */
  protected boolean m_hasResult = false;

  /**
   * A result for the table: fields, parameters and field manager come from the descriptor.
   */
  public Result(TableDescriptor descriptor) {
    m_descriptor = descriptor;
    // With this constructor, m_refreshingFields starts as the descriptor's fields. The other
    // constructor leaves it empty and m_descriptor null.
    m_tableParams = descriptor.getTableParams();
    m_fieldManager = descriptor.getFieldManager();
    String[] fields = descriptor.getFields();
    if (fields != null)
      m_refreshingFields.addAll(Arrays.asList(fields));
  }

  /**
   * A result without a table descriptor.
   * @param requiredFields fields always fetched besides the shown ones, may be null
   */
  public Result(FieldManager fieldManager, TableParams tableParams, String[] requiredFields) {
    m_fieldManager = fieldManager;
    m_tableParams = tableParams;
    m_requiredFields = requiredFields;
  }

  /** Runs the query (or whatever makes the rows); false on failure. */
  protected abstract boolean generateResult();

  /** Moves to the next row; false when there is none. */
  protected abstract boolean nextRow();

  /** Value of field fid in the current row, alt when it has none. */
  protected abstract String getFieldValue(String fid, String alt);

  /** All values of field fid in the current row, or null. */
  protected abstract String[] getFieldValues(String fid);

  /** Total number of rows (of all pages). */
  public abstract int countAll();

  /** Goes back before the first row; false on failure. */
  public abstract boolean reset();

  /**
   * Moves to the next row, generating the result on the first call.
   */
  public boolean next() {
    if (!m_hasResult) {
      boolean generated = generateResult();
      // The flag is set even when generation fails, so the result is not generated again. Later
      // calls go straight to nextRow.
      m_hasResult = true;
      if (!generated)
        return false;
    }
    if (!nextRow())
      return false;
    // The first row is number 0.
    m_rowNum++;
    return true;
  }

  /** Value of field fid in the current row, or null. */
  public String getValue(String fid) {
    return getFieldValue(fid, null);
  }

  /** Value of field fid in the current row, or alt. */
  public String getValue(String fid, String alt) {
    return getFieldValue(fid, alt);
  }

  /**
   * The ID of the current row: the values of the ID fields joined by '_'.
   * @throws RuntimeException when the result has no ID fields
   */
  public String getRowID() {
    String[] ids = getIDFields();
    // The base getIDFields returns null, so a subclass without its own ID fields throws here.
    if (ids == null || ids.length == 0)
      throw new RuntimeException("The result " + getClass().getName() + " has no row IDs");
    StringBuilder id = new StringBuilder();
    for (int i = 0; i < ids.length; i++)
      id.append(i > 0 ? "_" : "").append(getFieldValue(ids[i], ""));
    return id.toString();
  }

  /** Where the current row comes from ("LOCAL" for this server). */
  public String getRecordSource() {
    return m_recordSource;
  }

  /** Fields identifying a row; null when rows have no ID. */
  public String[] getIDFields() {
    return null;
  }

  /** Sorts always applied after the requested ones; may be null. */
  public String[] getExtraSorts() {
    return null;
  }

  /**
   * The sort followed by those extra sorts whose field is not sorted yet.
   * @return null when there is neither a sort nor extra sorts
   */
  protected String[] getSortWithExtras(String[] sort) {
    String[] extras = getExtraSorts();
    // When either one is null, the other is returned, which may itself be null.
    if (sort == null || extras == null)
      return sort == null ? extras : sort;
    Set<String> sorted = new HashSet<String>();
    for (int i = 0; i < sort.length; i++)
      sorted.add(sort[i].substring(2));
    ArrayList<String> all = new ArrayList<String>(Arrays.asList(sort));
    for (int i = 0; i < extras.length; i++)
      if (sorted.add(extras[i].substring(2)))
        all.add(extras[i]);
    return all.toArray(new String[0]);
  }

  /** The given fields followed by the required ones not among them. */
  protected String[] getFields(String[] fields) {
    // The set keeps the first order and drops duplicates: {"A","B"} plus required {"B","C"} gives
    // {"A","B","C"}.
    Set<String> all = new LinkedHashSet<String>();
    if (fields != null)
      all.addAll(Arrays.asList(fields));
    if (m_requiredFields != null)
      all.addAll(Arrays.asList(m_requiredFields));
    return all.toArray(new String[0]);
  }

  /** Debug log under the name of the result's class. */
  protected void DEBUG(String msg) {
    Helper.DEBUG(getClass().getName(), msg);
  }

  /** Closes the statement, and with it its result set; an error is only logged. */
  protected void closeStatement(Statement st) {
    try {
      if (st != null)
        st.close();
    } catch (SQLException e) {
      // A failed close is only logged; the caller goes on.
      DEBUG(e.getMessage());
    }
  }
}
