package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The data of a report layout: the sources "study" (the study row), "report" (its results row),
 * "addendum" (its interpretations, by INTID) and "external" (none here). A field is a COLID of the
 * source's table, or one of the names intid, statid, sopiuid, typeid of the report items.
 */
public class ReportDataSource implements LayoutDataSource {

  /**
   * Keys are lower case. colid lowercases the field ID before lookup.
   */
  private static final Properties ALIASES = new Properties();
  static {
    ALIASES.setProperty("intid", "RIID");
    ALIASES.setProperty("statid", "RIST");
    ALIASES.setProperty("sopiuid", "RSUI");
    ALIASES.setProperty("typeid", "RITY");
  }

  protected final IMSession m_session;
  /** source -&gt; its table, its rows (column -&gt; value) and its repeat pointer */
  protected final Map<String, String> m_tables = new HashMap<String, String>();
  protected final Map<String, List<Properties>> m_rows = new HashMap<String, List<Properties>>();
  protected final Map<String, Integer> m_pointers = new HashMap<String, Integer>();

  protected ReportDataSource(IMSession session) {
    m_session = session;
  }

  /** The report data of the study. */
  public ReportDataSource(IMSession session, String studyUID) {
    this(session);
    String rt = IMEnv.getEnv("REPORTTBL");
    // One query per source, each with the study UID bound as its only parameter.
    addRows("study", IMEnv.getEnv("STUDYTBL"), "STYIUID=?", studyUID);
    // "report" holds only the RESULTS rows.
    addRows("report", rt, "STYIUID=? and ITYPE='RESULTS'", studyUID);
    // Interpretations are ordered by INTID, so the repeat pointer walks them in INTID order.
    addRows("addendum", rt, "STYIUID=? and ITYPE<>'RESULTS' order by INTID", studyUID);
    // "external" has a table but no rows: repeat count 0, and getValue returns def.
    m_tables.put("external", rt);
    m_rows.put("external", new ArrayList<Properties>());
  }

  /** Appends the rows of the table matching the condition (one "?" for param) to the source. */
  protected void addRows(String source, String table, String condition, String param) {
    m_tables.put(source, table);
    // Rows are appended, so repeated calls for one source accumulate; the table recorded is the
    // last one passed.
    if (!m_rows.containsKey(source)) m_rows.put(source, new ArrayList<Properties>());
    try {
      // table and condition go into the SQL text as given; only param is bound.
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + table + " where " + condition);
      ps.setString(1, param);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        Properties p = new Properties();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          if (rs.getString(i) != null) p.setProperty(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getString(i));
        m_rows.get(source).add(p);
      }
      ps.close();
    } catch (SQLException e) {
      // Errors are only logged at debug level; the source keeps whatever rows were read, possibly
      // none.
      Helper.DEBUG("ReportDataSource.addRows", Helper.throwable2String(e));
    }
  }

  private static String colid(FieldPointer fp) {
    // Any name other than the four aliases is used unchanged, in its own case.
    return ALIASES.getProperty(fp.m_sfieldID.toLowerCase(), fp.m_sfieldID);
  }

  /** The current row of the source, null when none. */
  private Properties getRow(String source) {
    List<Properties> rows = m_rows.get(source);
    int p = getRepeatPointer(new SourcePointer(source));
    // A pointer outside the rows, or an unknown source, gives no row.
    return rows == null || p < 0 || p >= rows.size() ? null : rows.get(p);
  }

  public IMSession getSession() {
    return m_session;
  }

  public String getValue(FieldPointer field) {
    return getValue(field, null);
  }

  /** Composite fields ("a,b" columns) are joined by '_'. */
  public String getValue(FieldPointer field, String def) {
    // A field without a source always yields def.
    Properties row = field.m_source == null ? null : getRow(field.m_source.m_stable);
    String db = IMBaseFieldManager.staticGetDbName(colid(field));
    // A field unknown to the field manager also yields def.
    if (row == null || db == null) return def;
    String[] cols = db.split(",");
    StringBuffer sb = new StringBuffer();
    boolean any = false;
    // Example: columns "A,B" with A="1" and B unset give "1_"; with both unset, def is returned.
    for (int i = 0; i < cols.length; i++) {
      String v = row.getProperty(cols[i].trim().toUpperCase());
      any |= v != null;
      sb.append(i > 0 ? "_" : "").append(v == null ? "" : v);
    }
    return any ? sb.toString() : def;
  }

  public boolean isEditable(FieldPointer field) {
    return true;
  }

  /** The input names the field of the row of the source's table (the row ID null without a row). */
  public String getFormInputName(FieldPointer field) {
    // An unknown source gives a null table here.
    String table = m_tables.get(field.m_source.m_stable);
    Properties row = getRow(field.m_source.m_stable);
    // The row ID comes from the table's ID column; without a current row it is null, as for a row
    // not stored yet.
    String id = IMBaseFieldManager.staticGetDbName(IMBaseFieldManager.staticGetIDField(table));
    return new FieldInstancePointer(new FieldPointer(table, colid(field)), row == null ? null : row.getProperty(id))
      .composeFormInputName();
  }

  public int getRepeatCount(SourcePointer source) {
    List<Properties> rows = m_rows.get(source.m_stable);
    return rows == null ? 0 : rows.size();
  }

  public int getRepeatPointer(SourcePointer source) {
    Integer p = m_pointers.get(source.m_stable);
    // A source whose pointer was never set reads row 0.
    return p == null ? 0 : p.intValue();
  }

  public void setRepeatPointer(SourcePointer source, int pointer) {
    // Not range-checked; a pointer outside the rows makes getValue return def.
    m_pointers.put(source.m_stable, pointer);
  }
}
