package mellevex.layout.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One record of an in-memory record tree (see DBLDSEntry): its current field values by COLID and
 * its child records by table.
 */
public class DBLDSRecord {

  /** table -&gt; the child records of this record */
  public final Map<String, List<DBLDSRecord>> m_children = new HashMap<String, List<DBLDSRecord>>();
  /** COLID -&gt; current value */
  protected final Properties m_values;

  /**
   * The values are kept as passed, not copied.
   */
  public DBLDSRecord(Properties values) {
    m_values = values;
  }

  /** The current value of the field, def when it has none. */
  public String getCurrentValue(String colid, String def) {
    // Defaults of the Properties are consulted before def.
    return m_values.getProperty(colid, def);
  }
}
