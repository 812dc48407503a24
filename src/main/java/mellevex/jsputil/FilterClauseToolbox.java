package mellevex.jsputil;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;

/**
 * SQL conditions made from saved list files.
 */
public class FilterClauseToolbox {

  /**
   * The SQL condition of the "qf_" filters of a list file over the fields of all tables,
   * " AND ..." per filter ("" for none).
   */
  public static String getFilterClause(String file) {
    // The default field manager is used so the filters may name fields of any table.
    return IMType.createFilterClause(file, IMBaseFieldManager.DEFAULTFIELDMANAGER);
  }
}
