/*
 * Resolves expression names against a DBLayoutDataSource. Built-in names go to the base class. Any
 * other name must be known to IMBaseFieldManager, takes its type from the IMType of its COLID, is
 * valued from the data source's current row, and maps to its DB column for SQL.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;

/**
 * Names are COLIDs of the data source's tables, valued in its current rows.
 */
public class IMExpressionContextDBLDS extends IMExpressionContext {

  protected final DBLayoutDataSource m_ds;

  public IMExpressionContextDBLDS(DBLayoutDataSource ds) {
    m_ds = ds;
  }

  @Override
  public String getType(String name) throws IMException {
    String t = super.getType(name);
    if (t != null) return t;
    // A name with no VR is not a field, so it is refused before its IMType is looked up.
    if (IMBaseFieldManager.staticGetVR(name) == null) throw new IMException("Unknown field: " + name);
    IMType type = IMType.getTypeForColid(name);
    return type instanceof IMTypeDA_TM ? DATETIME : type instanceof IMTypeNumber ? NUMBER : STRING;
  }

  /** Dates and times get the other half zero ("20240131_000000"); an empty field is an error. */
  @Override
  public String getValue(String name) throws IMException {
    String v = super.getValue(name);
    if (v != null) return v;
    // Called only for its check, so an unknown field throws here before the data source is asked.
    getType(name);
    try {
      v = m_ds.getValue(name);
    } catch (RuntimeException e) {
      throw new IMException("Field " + name + ": " + e.getMessage());
    }
    if (v == null || v.length() == 0) throw new IMException("UnSet variable: " + name);
    IMType type = IMType.getTypeForColid(name);
    // Pads to the yyyyMMdd_HHmmss shape: a DA value 20240131 becomes 20240131_000000, and a TM
    // value 101500 becomes 00000000_101500.
    if (type instanceof IMTypeDA) v = v + "_000000";
    else if (type instanceof IMTypeTM) v = "00000000_" + v;
    return v;
  }

  /** The DB column of the field. */
  @Override
  public String getSQL(String name) throws IMException {
    String db = IMBaseFieldManager.staticGetDbName(name);
    if (db == null) throw new IMException("Unknown field: " + name);
    return db;
  }
}
