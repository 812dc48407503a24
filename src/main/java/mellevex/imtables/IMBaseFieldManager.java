package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The fields of some tables, from the field dictionary: $FIELDSTBL (COLID, DBNAME, VR, UINAME,
 * DICOMTAG, FLAGS and, of a calculated field, SQLEXPR, EXPRESSION, DEPENDS), Dctables (COLID,
 * TABLENAME, IDFIELD) and $TYPESTBL (VR, DBTYPE). The statics answer for the whole dictionary,
 * which is read once, when the class is first used.
 */
public class IMBaseFieldManager extends FieldManager {

  /** COLID -> descriptor of every field of the dictionary */
  static final Map<String, DBFieldDescriptor> FIELDS = new TreeMap<String, DBFieldDescriptor>();
  /** table -> COLID of its ID field */
  static final Properties IDFIELDS = new Properties();
  /** VR -> DB type */
  static final Properties DBTYPES = new Properties();
  /** every table of the dictionary, sorted */
  public static final List<String> ALLTABLES = new ArrayList<String>();
  /** the tables with a column "&lt;table&gt;_D" ('yes' = deleted row) */
  public static final Set<String> DELETABLETABLES = new HashSet<String>();
  /** the fields not offered in the layout editor */
  public static final Set<String> INTERNALFIELDS = new HashSet<String>();

  static {
    // Runs before DEFAULTFIELDMANAGER is built, as static initialisers run in textual order, and
    // that manager needs ALLTABLES and FIELDS filled. Keep this block above it and below the maps
    // it fills.
    readDictionary();
  }

  /** the fields of all tables */
  public static final IMFieldManager DEFAULTFIELDMANAGER = new IMFieldManager(
    IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), ALLTABLES.toArray(new String[0]));

  /** COLID -> DBFieldDescriptor of the fields of this manager's tables */
  protected Map m_fieldDescriptors;
  /** 1: a filter part is strict (whole value) unless marked "~"; 0: every part matches anywhere */
  protected int m_filterMode = 1;
  /**
   * Order matters: getTableName returns the first of these that holds a field.
   */
  String[] m_tables;

  /**
   * The fields of tables (empty names are skipped). The dictionary is the site's one, the
   * $FIELDSTBL and $TYPESTBL that fieldsTable and typesTable name.
   */
  public IMBaseFieldManager(String fieldsTable, String typesTable, String[] tables) {
    // The descriptors come from the statics; the dictionary is not read again for each manager.
    setTableNames(tables);
  }

  /** Reads the dictionary into the statics; an SQL error is logged and leaves it empty. */
  static void readDictionary() {
    try {
      Statement stmt = IMEnv.getDB().createStatement();
      // One row per field and table; the left join keeps fields listed in no table, with TABLENAME
      // null.
      ResultSet rs = stmt.executeQuery(
        "select f.COLID, DBNAME, VR, UINAME, DICOMTAG, FLAGS, SQLEXPR, EXPRESSION, DEPENDS, TABLENAME, IDFIELD from "
        + IMEnv.getEnv("FIELDSTBL") + " as f left join Dctables as t on f.COLID=t.COLID");
      while (rs.next()) {
        String colid = rs.getString("COLID");
        DBFieldDescriptor fd = FIELDS.get(colid);
        // Only the first row of a field builds its descriptor; later rows only add tables.
        if (fd == null) {
          fd = new DBFieldDescriptor(rs.getString("DBNAME"), "", rs.getString("UINAME"), rs.getString("VR"),
                                     rs.getString("DICOMTAG"), "", "", new TreeSet<String>(), "", rs.getInt("FLAGS"));
          fd.m_sqlExpression = rs.getString("SQLEXPR");
          fd.m_expression = rs.getString("EXPRESSION");
          String dep = rs.getString("DEPENDS");
          // E.g. "A, B ,C" gives [A, B, C]; null or blank gives an empty list.
          fd.m_depending = dep == null || dep.trim().length() == 0 ? new ArrayList<String>()
            : Arrays.asList(dep.trim().split("\\s*,\\s*"));
          FIELDS.put(colid, fd);
          if ((fd.m_flags & DBFieldDescriptor.FLAG_INTERNAL) != 0) INTERNALFIELDS.add(colid);
        }
        String table = rs.getString("TABLENAME");
        // A field in no table stays in FIELDS but belongs to no manager.
        if (table == null) continue;
        fd.m_tables.add(table);
        if (!ALLTABLES.contains(table)) ALLTABLES.add(table);
        // A second ID field of the same table replaces the first.
        if (rs.getInt("IDFIELD") == 1) IDFIELDS.setProperty(table, colid);
      }
      Collections.sort(ALLTABLES);
      rs = stmt.executeQuery("select VR, DBTYPE from " + IMEnv.getEnv("TYPESTBL"));
      while (rs.next()) DBTYPES.setProperty(rs.getString("VR"), rs.getString("DBTYPE"));
      // A table T is deletable when the current database has a column T_D in T.
      rs = stmt.executeQuery("select TABLE_NAME from information_schema.COLUMNS where "
                             + "TABLE_SCHEMA=database() and COLUMN_NAME=concat(TABLE_NAME,'_D')");
      while (rs.next()) DELETABLETABLES.add(rs.getString(1));
      stmt.close();
    } catch (SQLException e) {
      // Rows read before the error stay in the statics; the dictionary is not read again.
      Helper.ERRORLOG("IMBaseFieldManager", "reading the field dictionary: " + Helper.throwable2String(e));
    }
  }

  static DBFieldDescriptor staticGetDescriptor(String colid) {
    // Null is checked first: a TreeMap with natural ordering throws on get(null).
    return colid == null ? null : FIELDS.get(colid);
  }

  /** The DB column of a field ("a,b" for a composite one), or null when unknown. */
  public static String staticGetDbName(String colid) {
    DBFieldDescriptor fd = staticGetDescriptor(colid);
    return fd == null ? null : fd.m_dbName;
  }

  /** The UI name of a field, or null when the field is unknown. */
  public static String staticGetUiName(String colid) {
    DBFieldDescriptor fd = staticGetDescriptor(colid);
    return fd == null ? null : fd.m_headerName;
  }

  /** The VR of a field, or null when unknown. */
  public static String staticGetVR(String colid) {
    DBFieldDescriptor fd = staticGetDescriptor(colid);
    return fd == null ? null : fd.m_vr;
  }

  public static boolean staticIsCalculated(String colid) {
    DBFieldDescriptor fd = staticGetDescriptor(colid);
    return fd != null && fd.isCalculated();
  }

  /** The SQL expression of a calculated field, or null. */
  public static String staticGetSqlExpression(String colid) {
    DBFieldDescriptor fd = staticGetDescriptor(colid);
    return fd == null ? null : fd.m_sqlExpression;
  }

  /** The layout expression of a calculated field, or null. */
  public static String staticGetExpression(String colid) {
    DBFieldDescriptor fd = staticGetDescriptor(colid);
    return fd == null ? null : fd.m_expression;
  }

  /** The fields a calculated field is computed from (none for others). */
  public static Iterable<String> staticGetDependingColids(String colid) {
    DBFieldDescriptor fd = staticGetDescriptor(colid);
    // A known field returns its stored list itself.
    return fd == null ? new ArrayList<String>() : fd.m_depending;
  }

  /** The calculated fields of a table. */
  public static Set<String> getAllCalcFields(String table) {
    Set<String> res = new TreeSet<String>();
    for (Map.Entry<String, DBFieldDescriptor> e : FIELDS.entrySet()) {
      if (e.getValue().isCalculated() && e.getValue().m_tables.contains(table)) res.add(e.getKey());
    }
    return res;
  }

  /** The tables holding a field, none when the field is unknown. */
  public static Set<String> staticGetTableNames(String colid) {
    DBFieldDescriptor fd = staticGetDescriptor(colid);
    // Read-only view, so callers cannot change the dictionary.
    return fd == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(fd.m_tables);
  }

  /** The tables holding all of the fields. */
  public static Set<String> staticGetTableNames(Set<String> colids) {
    // Null until the first field, so no fields give an empty set, not every table. E.g. A in
    // {T1,T2} and B in {T2,T3} give {T2}.
    Set<String> res = null;
    for (String colid : colids) {
      Set<String> tables = staticGetTableNames(colid);
      if (res == null) res = new HashSet<String>(tables);
      else res.retainAll(tables);
    }
    return res == null ? new HashSet<String>() : res;
  }

  /** The COLID of a table's ID field; RuntimeException when it has none. */
  public static String staticGetIDField(String table) {
    String colid = IDFIELDS.getProperty(table);
    // Throws rather than returning null, so callers need no null check.
    if (colid == null) throw new RuntimeException("table " + table + " has no ID field");
    return colid;
  }

  /**
   * The fields that join two tables: pairs {COLID in t1, COLID in t2} of stored fields with the
   * same DB column.
   */
  public static List<String[]> getCommonFields(String t1, String t2) {
    // Compares every pair of dictionary fields on each call, so the cost grows with the square of
    // the dictionary size.
    List<String[]> res = new ArrayList<String[]>();
    for (Map.Entry<String, DBFieldDescriptor> e1 : FIELDS.entrySet()) {
      DBFieldDescriptor f1 = e1.getValue();
      // Calculated fields and fields with an empty DB column cannot be join fields.
      if (!f1.m_tables.contains(t1) || f1.isCalculated() || f1.m_dbName.length() == 0) continue;
      for (Map.Entry<String, DBFieldDescriptor> e2 : FIELDS.entrySet()) {
        DBFieldDescriptor f2 = e2.getValue();
        if (f2.m_tables.contains(t2) && !f2.isCalculated() && f1.m_dbName.equals(f2.m_dbName))
          res.add(new String[] {e1.getKey(), e2.getKey()});
      }
    }
    return res;
  }

  /** True when the two tables can be joined directly. */
  public static boolean isConnected(String t1, String t2) {
    return !getCommonFields(t1, t2).isEmpty();
  }

  /** True when a row of parent joins several rows of child: child's ID field is not a join field. */
  public static boolean isForkingConnection(String parent, String child) {
    List<String[]> common = getCommonFields(parent, child);
    for (String[] pair : common) {
      // When child's ID field is a join field, a parent row meets at most one child row.
      if (pair[1].equals(IDFIELDS.getProperty(child))) return false;
    }
    // Tables with no common field are not forking.
    return !common.isEmpty();
  }

  /** True when the field's values are stored as text. */
  public static boolean staticIsChar(String colid) {
    // String.valueOf turns a null VR into "null", which finds no type, so an unknown field gives
    // "" instead of throwing.
    String type = DBTYPES.getProperty(String.valueOf(staticGetVR(colid)), "");
    return type.indexOf("CHAR") >= 0 || type.indexOf("TEXT") >= 0;
  }

  /** The fields stored in a DB column of that name. */
  public static Collection<String> getColidsForDBName(String dbName) {
    List<String> res = new ArrayList<String>();
    for (Map.Entry<String, DBFieldDescriptor> e : FIELDS.entrySet()) {
      if (e.getValue().m_dbName.equals(dbName)) res.add(e.getKey());
    }
    return res;
  }

  /** Makes this manager's fields those of the tables. */
  @SuppressWarnings("unchecked")
  public void setTableNames(String[] tables) {
    m_tables = tables;
    m_fieldDescriptors = new HashMap();
    // A field in several of the tables is put once; the map keeps one entry per COLID.
    for (Map.Entry<String, DBFieldDescriptor> e : FIELDS.entrySet()) {
      for (int i = 0; i < tables.length; i++) {
        if (e.getValue().m_tables.contains(tables[i])) m_fieldDescriptors.put(e.getKey(), e.getValue());
      }
    }
  }

  /** The descriptor of a field of this manager, else of the dictionary, or null. */
  DBFieldDescriptor getDescriptor(String fid) {
    DBFieldDescriptor fd = (DBFieldDescriptor) m_fieldDescriptors.get(fid);
    // The fallback lets fields outside this manager's tables resolve too, so isSortable and
    // isFilterable accept any dictionary field.
    return fd != null ? fd : staticGetDescriptor(fid);
  }

  /** The fields of this manager, sorted. */
  @SuppressWarnings("unchecked")
  public String[] getFields() {
    return new TreeSet<String>(m_fieldDescriptors.keySet()).toArray(new String[0]);
  }

  public String getDbName(String colid) {
    DBFieldDescriptor fd = getDescriptor(colid);
    return fd == null ? null : fd.m_dbName;
  }

  public String getVR(String colid) {
    DBFieldDescriptor fd = getDescriptor(colid);
    return fd == null ? null : fd.m_vr;
  }

  /** The UI name of a field; an unknown field is named by its COLID. */
  public String getHeaderName(String fid) {
    DBFieldDescriptor fd = getDescriptor(fid);
    return fd == null ? fid : fd.m_headerName;
  }

  public boolean isInTable(String colid, String table) {
    DBFieldDescriptor fd = getDescriptor(colid);
    return fd != null && fd.m_tables.contains(table);
  }

  /** The first of this manager's tables that holds the field, or null. */
  public String getTableName(String fid) {
    for (int i = 0; i < m_tables.length; i++) {
      if (isInTable(fid, m_tables[i])) return m_tables[i];
    }
    return null;
  }

  /** The DB type of the field's VR (e.g. "VARCHAR", "INT"), "" when unknown. */
  public String getIMDbType(String fid) {
    return DBTYPES.getProperty(String.valueOf(getVR(fid)), "");
  }

  public boolean isSortable(String fid) {
    return getDescriptor(fid) != null;
  }

  public boolean isFilterable(String fid) {
    return getDescriptor(fid) != null;
  }

  /** A value as HTML in a table cell, through the field's type. */
  public String display(String value, String fid, Result result, Properties opts, IMSession sess) {
    return IMType.getTypeFor(fid, getVR(fid)).displayField(value, fid, result, opts, sess);
  }

  /** The values of a multi-valued cell, one per line. */
  public String display(String[] values, String fid, Result result, Properties opts, IMSession sess) {
    // A null cell shows a non-breaking space so the HTML cell is not empty.
    if (values == null) return "&nbsp;";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < values.length; i++) {
      sb.append(i > 0 ? "<BR>" : "").append(display(values[i], fid, result, opts, sess));
    }
    return sb.toString();
  }

  /** The raw value. */
  public String displayProcessable(String value, String fid) {
    return value == null ? "" : value;
  }

  public String displayText(String value, String fid, Result result, Properties opts) {
    return IMType.getTypeFor(fid, getVR(fid)).displayFieldText(value, fid, result, opts);
  }

  /**
   * The SQL condition " AND ..." of a filter string on a field, "" when it restricts nothing
   * or the field is unknown. A badly quoted filter matches nothing.
   */
  public String getFilterAndClause(String filter, String colid) {
    DBFieldDescriptor fd = getDescriptor(colid);
    if (fd == null) return "";
    // Calculated fields filter on their parenthesised SQL. A composite "a,b" filters on
    // CONCAT(a,'_',b), so the filter string matches values like "x_y".
    String col = fd.isCalculated() ? "(" + fd.m_sqlExpression + ")"
      : fd.m_dbName.indexOf(',') < 0 ? fd.m_dbName
      : "CONCAT(" + Helper.replace(fd.m_dbName, ",", ",'_',") + ")";
    try {
      IMFilterString fs = new IMFilterString(filter);
      fs.setGloballyStrict(m_filterMode != 0);
      String clause = fs.getSQLClause(col, (fd.m_flags & DBFieldDescriptor.FLAG_MULTIVALUED) != 0);
      return clause == null ? "" : " AND " + clause;
    } catch (IMException e) {
      Helper.DEBUG("IMBaseFieldManager.getFilterAndClause", colid + ": " + e.getMessage());
      // A filter that cannot be parsed matches nothing rather than being dropped, which would show
      // every row.
      return " AND 1=0";
    }
  }

  /** The SQL condition of filters (COLID -&gt; filter string), " AND ..." each, "" for none. */
  public String createFilterClause(Properties filters) {
    StringBuffer sb = new StringBuffer();
    // Sorted COLIDs make the same filters always give the same SQL text.
    for (String colid : new TreeSet<String>(filters.stringPropertyNames())) {
      sb.append(getFilterAndClause(filters.getProperty(colid), colid));
    }
    return sb.toString();
  }
}
