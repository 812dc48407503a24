package mellevex.imtables;

import mellevex.imsession.IMEnv;

/**
 * The fields of the archive catalogues: AUTORETRIEVES is $ARCHIVETBL, the studies found in the
 * archive servers for the prior retrieval, with the archive server holding each (RSRC).
 */
public class ArchivesFieldManager extends IMFieldManager {

  public static final int AUTORETRIEVES = 0;
  /**
   * Indexed by the constructor's kind, so AUTORETRIEVES (0) is the only valid kind.
   */
  static final String[] TABLES = { IMEnv.getEnv("ARCHIVETBL") };

  /** @param kind AUTORETRIEVES */
  public ArchivesFieldManager(int kind) {
    super(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), TABLES[kind]);
  }

  /** The catalogue table. */
  public String getTable() {
    // The only table given to super.
    return m_tables[0];
  }
}
