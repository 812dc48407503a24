package mellevex.layout.validator;

import java.util.List;
import java.util.Properties;

/**
 * The records of one table that a DBValidator sees, one after the other (next): their values as
 * the form has them, and the records joined to each.
 */
public class RecordIterator {

  protected final DBValidator m_validator;
  protected final String m_table;
  /** the stored rows (DB column -&gt; value), an empty one for a record not stored yet */
  protected final List<Properties> m_rows;
  /**
   * Starts before the first record: calling getValue or setValue before next() fails with an index
   * of -1.
   */
  protected int m_pos = -1;

  RecordIterator(DBValidator validator, String table, List<Properties> rows) {
    m_validator = validator;
    m_table = table;
    m_rows = rows;
  }

  /** Moves to the next record; false after the last. */
  public boolean next() {
    // Keeps counting past the end, so later calls stay false.
    return ++m_pos < m_rows.size();
  }

  public boolean isEmpty() {
    // Independent of the position; true for a table with no records at all.
    return m_rows.isEmpty();
  }

  /** The value of the field in the current record, null when it has none. */
  public String getValue(String colid) {
    // Read through the validator, so form values win over stored ones.
    return m_validator.getValue(m_table, m_rows.get(m_pos), colid);
  }

  /** Sets the value of the field in the current record of the form. */
  public void setValue(String colid, String value) {
    // Only the form changes; the stored row is not touched.
    m_validator.setValue(m_table, m_rows.get(m_pos), colid, value);
  }

  /** The records of the table (or the path "a.b": the b of each a) joined to the current record. */
  public RecordIterator getIterator(String table) {
    return m_validator.getIterator(m_table, m_rows.get(m_pos), table);
  }
}
