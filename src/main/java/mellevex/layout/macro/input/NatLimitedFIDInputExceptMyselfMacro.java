package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;

import java.util.List;

/**
 * A filtered foreign ID (see NatLimitedFIDInputMacro) whose list leaves out the record itself:
 * the current record of the first display table in the layout's data, when it holds that table.
 */
public class NatLimitedFIDInputExceptMyselfMacro extends NatLimitedFIDInputMacro {

  public NatLimitedFIDInputExceptMyselfMacro(LayoutPart part) {
    super(part);
  }

  @Override
  protected String getWhereClauseAnd(String value, DBLayoutDataSource dsl, List<String> params) {
    String q = super.getWhereClauseAnd(value, dsl, params);
    String table = m_lDispTableNames.get(0);
    // Only the list (value null) leaves the record out, and only when the layout's data holds the
    // first display table.
    if (value != null || !dsl.getAllTables().contains(table)) return q;
    String myself = dsl.getIDFieldVal(table);
    // Without an ID value for that table, the list stays as the parent built it.
    if (myself == null) return q;
    params.add(myself);
    return q + " AND " + m_sDispIDDbName + "<>?";
  }
}
