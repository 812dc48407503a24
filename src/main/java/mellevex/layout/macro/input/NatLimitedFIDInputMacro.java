package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.List;

/**
 * A foreign ID (see ForeignIDInputMacro) chosen among the foreign records whose field "filter"
 * (a colid of the display tables) equals the current value of this layout's field "filterby"
 * ("[table_]COLID"). The stored record is shown and kept in the list whatever its value.
 */
public class NatLimitedFIDInputMacro extends ForeignIDInputMacro {

  protected static final String FILTER = "filter";
  protected static final String FILTERBY = "filterby";

  protected String m_sFilterDbName = null;
  protected FieldPointer m_filterBy = null;

  public NatLimitedFIDInputMacro(LayoutPart part) {
    super(part);
  }

  @Override
  public void checkProperties() throws IMException {
    super.checkProperties();
    String desc = getClass().getName() + (getID() == null ? "" : " " + getID());
    String filter = getProperty(FILTER), by = getProperty(FILTERBY);
    if (filter == null || by == null)
      throw new IMException("Required properties \"" + FILTER + "\" and \"" + FILTERBY + "\" missing in " + desc + "!");
    // This data source covers the display tables only. It is used just to check that the filter
    // colid belongs to one of them.
    DBLayoutDataSource dsdt = new DBLayoutDataSource(null, null, m_lDispTableNames, null, null);
    m_sFilterDbName = IMFieldManager.staticGetDbName(filter);
    // A db name with a comma is refused, because the clause compares the filter with a single
    // parameter.
    if (dsdt.getTableFor(filter) == null || m_sFilterDbName == null || m_sFilterDbName.indexOf(',') >= 0)
      throw new IMException("The filter colid \"" + filter + "\" is no column of the display tables in " + desc + "!");
    m_filterBy = new FieldPointer(this, by);
  }

  /** The list (value null) is limited to the records matching the filter field's value. */
  @Override
  protected String getWhereClauseAnd(String value, DBLayoutDataSource dsl, List<String> params) {
    String q = super.getWhereClauseAnd(value, dsl, params);
    // A stored value is looked up unfiltered, so it still shows whatever the filter field holds.
    if (value != null) return q;
    String by = dsl.getValue(m_filterBy);
    // An empty filter field is bound as "". The list then holds only records whose filter column
    // is "", not all of them.
    params.add(by == null ? "" : by);
    // The parameter is added after the parent's, matching the order of the ? marks in the clause.
    return q + " AND " + m_sFilterDbName + "=?";
  }
}
