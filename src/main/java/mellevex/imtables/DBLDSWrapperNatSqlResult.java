package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;

import java.util.List;
import java.util.Set;

/**
 * Reads the tables of a DBLayoutDataSource joined by NATURAL LEFT JOINs (tables join on their
 * columns of the same name), selecting the requested fields, so filters and sorts may name any
 * field of the joined tables unqualified.
 */
public class DBLDSWrapperNatSqlResult extends DBLDSWrapperSqlResult {

  /** flag: hide the internal records */
  public static final int HIDEINTERNAL = 1;
  /** flag: hide the deleted records */
  public static final int HIDEDELETED = 2;

  public DBLDSWrapperNatSqlResult(TableDescriptor tDesc, DBLayoutDataSource dataSource) throws IMException {
    super(tDesc, dataSource);
  }

  /** @param hide HIDEINTERNAL and/or HIDEDELETED */
  public DBLDSWrapperNatSqlResult(TableDescriptor tDesc, DBLayoutDataSource dataSource, int hide) throws IMException {
    // Each bit of hide maps to one boolean of the superclass constructor; 3 hides both kinds.
    super(tDesc, dataSource, (hide & HIDEINTERNAL) != 0, (hide & HIDEDELETED) != 0);
  }

  /** The requested fields, the required fields and the main ID field. */
  @Override
  protected String createSelectClause(List<Set<String>> orderedTableSet) {
    return createFullSelectClause(orderedTableSet, false);
  }

  /** The tables, from the main table down, each followed by a space. */
  @Override
  protected String createFromClause(List<Set<String>> orderedTableSet) {
    StringBuffer sb = new StringBuffer();
    for (Set<String> level : orderedTableSet)
      for (String table : level) sb.append(sb.length() == 0 ? "" : "natural left join ").append(table).append(" ");
    return sb.toString();
  }

  @Override
  protected String[] getFieldValues(String key) {
    // One value per field, so a multi-valued field reads as a single value.
    String v = getSuperFieldValue(key, null);
    return v == null ? null : new String[] { v };
  }
}
