package mellevex.imtables;

/**
 * The field manager of the study worklist read by SQL (studies and their objects).
 */
public class IMSQLFieldManager extends IMFieldManager {

  /**
   * Adds nothing: the dataTables name the fields, as in IMFieldManager.
   */
  public IMSQLFieldManager(String fieldsTable, String typesTable, String[] dataTables) {
    super(fieldsTable, typesTable, dataTables);
  }
}
