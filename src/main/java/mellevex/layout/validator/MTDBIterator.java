package mellevex.layout.validator;

import mellevex.imtables.IMBaseFieldManager;

import java.util.List;
import java.util.Properties;

/**
 * The records found by a search over the main table of a DBValidator and the tables joined to it
 * (see DBValidator.getMTDBIterator): each holds the asked fields of all those tables, as stored.
 */
public class MTDBIterator extends RecordIterator {

  MTDBIterator(DBValidator validator, String table, List<Properties> rows) {
    super(validator, table, rows);
  }

  /** The stored value of the field in the current record, null when it has none. */
  @Override
  public String getValue(String colid) {
    // Only the stored row: values of the validator's form are not seen, unlike RecordIterator.
    // Valid only after next() returned true.
    return m_rows.get(m_pos).getProperty(IMBaseFieldManager.staticGetDbName(colid));
  }
}
