package mellevex.layout.datasource;

/**
 * A record tree held in memory, which a DBLayoutDataSource shows instead of database rows (see
 * DBLayoutDataSource.setEntry): one root record of the main table and its child records.
 */
public class DBLDSEntry {

  private final DBLDSRecord m_root;

  public DBLDSEntry(DBLDSRecord root) {
    // The root is kept as passed, so later changes to it show through.
    m_root = root;
  }

  public DBLDSRecord getRootRecord() {
    return m_root;
  }
}
