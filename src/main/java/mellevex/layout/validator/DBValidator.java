package mellevex.layout.validator;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.scheduler.SchedulerInterface;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The validator of a database layout form, e.g. the scheduler order of a site (see
 * Community_schOrderValidator). It sees the record of the main table and the records joined to it
 * (tables join on their columns of the same name) as the form has them: the stored values, the
 * posted inputs over them and the values set here. The layout page gives it the form (setForm,
 * which runs preValidate) and saves the form (field instance -&gt; value) when validate finds no
 * error; meanwhile the data source shows the form's values.
 */
public abstract class DBValidator extends Validator {

  /** the scheduler tables; a path "a.b" names the b joined to each a */
  protected String m_schPatientTable = IMEnv.getEnv("SCHEDULERPATIENTTBL");
  protected String m_schPatientInsurerTable = LayoutPart.TYPEPATINSURER;
  protected String m_schInsurerTable = IMEnv.getEnv("SCHEDULERINSURERTBL");
  protected String m_schOrderInsurerTable = LayoutPart.TYPEORDERINSURER;
  protected String m_schOrderReferrerTable = LayoutPart.TYPEORDERREFERRER;
  protected String m_schDeviceProcedureTable = LayoutPart.TYPEDEVPROC;
  /** the procedures of an order: those of its device procedures */
  protected String m_schProcedureTable = LayoutPart.TYPEDEVPROC + "." + IMEnv.getEnv("SCHEDULERPROCEDURETBL");
  protected String m_schProcedureInterRelationTable = LayoutPart.TYPEPROCINTER;
  /** the files attached to the orders, 0XTY their kind */
  protected String m_schAttachmentTable = IMEnv.getEnv("SCHEDULERATTACHMENTTBL");

  /** the form: field instance -&gt; value, the posted inputs and the values set here */
  protected final Map<FieldInstancePointer, String> m_form = new LinkedHashMap<FieldInstancePointer, String>();
  /**
   * Set by setForm; the helpers below rely on it and on m_main, so setForm runs first.
   */
  protected String m_mainTable;
  /** the ID of the form's record */
  protected String m_recID;
  /** the stored row of the form's record (DB column -&gt; value), empty while it is not stored */
  protected Properties m_main;
  protected String m_refreshType;
  /** the input whose change refreshes the form, or null */
  protected FieldInstancePointer m_refreshing;

  /**
   * Takes the form of the record recID of the main table of the data source (a
   * DBLayoutDataSource): the posted inputs, the refresh type ("fieldChange" when the refreshing
   * input changed, else the operation or null) and the refreshing input (a form input name or
   * null). Then the data source shows the form's values, and preValidate marks the mandatory
   * fields and fills in the form. Returns the form (field instance -&gt; value).
   */
  public Map<FieldInstancePointer, String> setForm(String recID, Map<FieldInstancePointer, String> inputs,
                                                   String refreshType, String refreshingInput) {
    // Any other kind of data source fails here with a ClassCastException.
    DBLayoutDataSource lds = (DBLayoutDataSource) m_dataSource;
    m_mainTable = lds.getMainTable();
    m_recID = recID;
    // No stored row means a new record: m_main stays empty and getValue takes the ID from recID.
    List<Properties> rows = load(m_mainTable, IMBaseFieldManager.staticGetIDField(m_mainTable), recID);
    m_main = rows.isEmpty() ? new Properties() : rows.get(0);
    // The form is not cleared first; entries of an earlier setForm stay unless an input replaces
    // them.
    m_form.putAll(inputs);
    m_refreshType = refreshType;
    m_refreshing = FieldInstancePointer.decomposeFormInputName(refreshingInput);
    lds.setFormValues(m_form);
    preValidate();
    // The map returned is m_form itself, so later setValue calls show in it.
    return m_form;
  }

  /** The value of a field of the form's record, "" when it has none. */
  protected String getValue(String colid) {
    String v = getValue(m_mainTable, m_main, colid);
    // A record not stored yet has no ID in its row, so recID stands in.
    if (v == null && colid.equals(IMBaseFieldManager.staticGetIDField(m_mainTable))) v = m_recID;
    return v == null ? "" : v;
  }

  /** The stored value of a field of the form's record, "" when it has none. */
  protected String getDBValue(String colid) {
    // Reads the stored row only; posted inputs and values set here are ignored.
    return m_main.getProperty(db(colid), "");
  }

  /** Sets the value of a field of the form's record. */
  protected void setValue(String colid, String value) {
    setValue(m_mainTable, m_main, colid, value);
  }

  /** Marks the field of the form's record mandatory: left empty, it is an error. */
  protected void setMandatoryError(String colid) {
    setMandStatus(new FieldPointer(m_mainTable, colid), ERROR);
  }

  /** The records of the table (or the path "a.b") joined to the form's record. */
  protected RecordIterator getIterator(String table) {
    return getIterator(m_mainTable, m_main, table);
  }

  /** The field of the refreshing input (see setForm), or null. */
  protected String getRefreshingColid() {
    return m_refreshing == null ? null : m_refreshing.m_sfieldID;
  }

  protected String getRefreshType() {
    return m_refreshType;
  }

  /** The record of the refreshing input, or null when none refreshes. */
  protected RecordIterator getRefreshingRecords() {
    if (m_refreshing == null) return null;
    String t = m_refreshing.m_source.m_stable;
    // The input of a new record (no row ID) gets one empty row, so its values come from the form
    // alone; a stored one is reloaded by its ID, and if that finds nothing the iterator is empty.
    List<Properties> rows = m_refreshing.m_sRowID == null ? new ArrayList<Properties>(Collections.singletonList(new Properties()))
      : load(t, IMBaseFieldManager.staticGetIDField(t), m_refreshing.m_sRowID);
    return new RecordIterator(this, t, rows);
  }

  /**
   * Copies the value of each field fromTo[i][0] of the current record of from to the field
   * fromTo[i][1] of the current record of to (null: of the form's record); no value, no copy.
   */
  protected void copyValues(String[][] fromTo, RecordIterator from, RecordIterator to) {
    for (String[] ft : fromTo) {
      String v = from.getValue(ft[0]);
      // Only a missing value is skipped; an empty string is copied.
      if (v == null) continue;
      if (to == null) setValue(ft[1], v);
      else to.setValue(ft[1], v);
    }
  }

  /** The date YYYYMMDD or date and time YYYYMMDD_HHMMSS; IllegalArgumentException for another value. */
  protected GregorianCalendar getCalendarFromDate(String date) {
    // Longer than 8 characters means date and time; not lenient, so a month 13 fails instead of
    // rolling over.
    SimpleDateFormat f = new SimpleDateFormat(date != null && date.length() > 8 ? SchedulerInterface.DATETIMEFORMAT : "yyyyMMdd");
    f.setLenient(false);
    GregorianCalendar gc = new GregorianCalendar();
    try {
      // A null date becomes "null", which fails to parse, so it ends in the same
      // IllegalArgumentException.
      gc.setTime(f.parse(String.valueOf(date)));
    } catch (ParseException e) {
      throw new IllegalArgumentException("Not a date: " + date);
    }
    return gc;
  }

  /** The time of the order: its scheduled start (0ZSS) from the status scheduled (-40) on, else now. */
  protected GregorianCalendar getOrderCalendar(int orderStatus) {
    String start = getValue("0ZSS");
    // Statuses are negative: -40 and above (e.g. -30) use the start, below (e.g. -50) now; an
    // empty start also means now.
    return orderStatus >= -40 && start.length() > 0 ? getCalendarFromDate(start) : new GregorianCalendar();
  }

  /**
   * An error when another record of the main table has the field's value (an empty value is not
   * checked). The page shows such records; this site's messages are plain text and do not link it.
   */
  protected void shouldBeUnique(String colid, String page) {
    String v = getValue(colid), id = IMBaseFieldManager.staticGetIDField(m_mainTable);
    if (v.length() == 0) return;
    // The record's own ID is excluded; for a new one that is recID. Only the first clashing record
    // is named.
    List<Properties> other = query("select " + db(id) + " from " + m_mainTable + " where " + db(colid) + "=? and "
                                   + db(id) + "<>?", v, getValue(id));
    if (!other.isEmpty()) m_errors.add(ui(colid) + " " + v + " is already used by " + other.get(0).getProperty(db(id)) + ".");
  }

  /**
   * A warning for the reason unless a file of the kind is attached to the form's record (level
   * names the record in the message, e.g. "order").
   */
  protected void shouldHaveAttachment(String reason, String level, String attachmentType) {
    RecordIterator files = getIterator(m_schAttachmentTable);
    while (files.next()) if (attachmentType.equals(files.getValue("0XTY"))) return;
    m_warnings.add(reason + ": a " + attachmentType + " should be attached to the " + level + ".");
  }

  /**
   * A warning (the message and the fields showColids of the other order) for each other order of
   * the patient whose procedure is the related procedure and which starts within the days (a
   * number; else at any time) before scheduledStart.
   */
  protected void shouldNotBeRelatedProcedures(String patientId, String days, String relatedProcedure,
                                              String scheduledStart, String message, String[] showColids) {
    String from = "";
    try {
      // Days become seconds, e.g. "7" goes 604800 s back; a non-number leaves the lower bound
      // open.
      from = SchedulerInterface.addToDateTime(scheduledStart, -86400 * Integer.parseInt(days));
    } catch (NumberFormatException e) {
      // any time before
    }
    Properties filters = new Properties();
    filters.setProperty("0ZPI", patientId);
    // The form's own order is never reported against itself.
    filters.setProperty("0ZID", "!" + getValue(IMBaseFieldManager.staticGetIDField(m_mainTable)));
    filters.setProperty("0EHI", relatedProcedure);
    // The upper bound is one second before scheduledStart, so an order starting exactly then is
    // not reported.
    filters.setProperty("0ZSS", "(" + from + "-" + SchedulerInterface.addToDateTime(scheduledStart, -1) + ")()()");
    MTDBIterator orders = getMTDBIterator(showColids, filters);
    while (orders.next()) {
      StringBuffer sb = new StringBuffer();
      // The first field opens " (", the others follow with ", "; the closing ")" is added below.
      for (String c : showColids) sb.append(sb.length() == 0 ? " (" : ", ").append(ui(c)).append(": ").append(orders.getValue(c));
      m_warnings.add(message + sb + ")");
    }
  }

  /** An error for each of the fields of the form's record left empty. */
  protected void shouldBeFilled(String[] colids) {
    // Whitespace alone counts as empty.
    for (String c : colids) if (getValue(c).trim().length() == 0) m_errors.add(ui(c) + " is mandatory.");
  }

  /** An error with the message unless the user has one of the rights (letters: "As" is A or s). */
  protected void needRights(String rights, String message) {
    IMSession s = m_dataSource.getSession();
    // Any one of the letters suffices; empty rights always give the error.
    for (char c : rights.toCharArray()) if (s.hasRight(String.valueOf(c))) return;
    m_errors.add(message);
  }

  /** The records of the main table found by a search on its fields (see getMTDBIterator). */
  protected RecordIterator getDBIterator(String[] fields, Properties filters) {
    // Unlike getMTDBIterator, values are read as the form has them, with the form's inputs over
    // the stored ones.
    return new RecordIterator(this, m_mainTable, search(fields, filters));
  }

  /**
   * The stored records of the main table that pass the filters (COLID -&gt; filter: "a;b" a or b,
   * "!a" not a, "a:b" from a to b, "(a-b)()()" a date and time from a to b; a bound left out
   * means none), with the fields asked. A field of another table joins the first table holding it
   * that joins the main table.
   */
  protected MTDBIterator getMTDBIterator(String[] fields, Properties filters) {
    return new MTDBIterator(this, m_mainTable, search(fields, filters));
  }

  /** The value of the field in a row of the table as the form has it, null when it has none. */
  String getValue(String table, Properties row, String colid) {
    String v = m_form.get(instance(table, row, colid));
    // A form value wins even when it is empty; the stored one only when the form has none.
    return v != null ? v : row.getProperty(db(colid));
  }

  void setValue(String table, Properties row, String colid, String value) {
    // Only the form changes; the database stays as it is until the page saves the form.
    m_form.put(instance(table, row, colid), value);
  }

  /** The records of the table (or of the path "a.b") joined to a row of fromTable. */
  RecordIterator getIterator(String fromTable, Properties from, String path) {
    // A path "a.b.c" takes each a, then "b.c" from it; the records are of the last table of the
    // path.
    int i = path.indexOf('.');
    if (i >= 0) {
      String rest = path.substring(i + 1);
      List<Properties> rows = new ArrayList<Properties>();
      RecordIterator first = getIterator(fromTable, from, path.substring(0, i));
      while (first.next()) rows.addAll(first.getIterator(rest).m_rows);
      return new RecordIterator(this, rest.substring(rest.lastIndexOf('.') + 1), rows);
    }
    List<String[]> common = IMBaseFieldManager.getCommonFields(fromTable, path);
    // Tables sharing no column cannot be joined, so this is an error and not an empty result.
    if (common.isEmpty()) throw new RuntimeException(path + " is not joined to " + fromTable);
    String v = getValue(fromTable, from, common.get(0)[0]);
    // Only the first shared column joins; an empty join value finds no stored rows.
    List<Properties> rows = v == null || v.length() == 0 ? new ArrayList<Properties>() : load(path, common.get(0)[1], v);
    // a record that the form adds to the table belongs to the form's record
    if (from == m_main) {
      for (FieldInstancePointer fi : m_form.keySet()) {
        if (fi.m_sRowID == null && path.equals(fi.m_source.m_stable)) {
          rows.add(new Properties());
          // At most one new record per table: new records all have a null row ID, so they share
          // their field instances.
          break;
        }
      }
    }
    return new RecordIterator(this, path, rows);
  }

  /** A field of a row; the row ID is null for a record not stored yet. */
  private FieldInstancePointer instance(String table, Properties row, String colid) {
    // The ID comes from the row, so a new record's fields have a null row ID.
    return new FieldInstancePointer(new FieldPointer(table, colid), row.getProperty(db(IMBaseFieldManager.staticGetIDField(table))));
  }

  private static String db(String colid) {
    return IMBaseFieldManager.staticGetDbName(colid);
  }

  private static String ui(String colid) {
    String n = IMBaseFieldManager.staticGetUiName(colid);
    // A field without a UI name is shown by its COLID.
    return n == null ? colid : n;
  }

  /** The stored rows of the table whose field has the value. */
  private static List<Properties> load(String table, String colid, String value) {
    return query("select * from " + table + " where " + db(colid) + "=?", value);
  }

  private List<Properties> search(String[] fields, Properties filters) {
    StringBuilder from = new StringBuilder(m_mainTable), where = new StringBuilder();
    Set<String> joined = new HashSet<String>(Collections.singleton(m_mainTable));
    List<String> params = new ArrayList<String>();
    // The ID is always the first column, and "distinct" keeps one row per combination of the
    // selected values.
    StringBuilder sel = new StringBuilder(column(IMBaseFieldManager.staticGetIDField(m_mainTable), from, joined));
    for (String f : fields) sel.append(", ").append(column(f, from, joined));
    for (String f : filters.stringPropertyNames()) where.append(condition(column(f, from, joined), filters.getProperty(f), params));
    // substring(5) drops the " and " that opens the first condition.
    return query("select distinct " + sel + " from " + from + (where.length() == 0 ? "" : " where " + where.substring(5)),
                 params.toArray(new String[0]));
  }

  /** table.column of a field, joining its table to the main table when it is another one. */
  private String column(String colid, StringBuilder from, Set<String> joined) {
    String t = null;
    for (String c : IMBaseFieldManager.staticGetTableNames(colid))
      if (c.equals(m_mainTable) || t == null && IMBaseFieldManager.isConnected(m_mainTable, c)) t = c;
    if (t == null) throw new RuntimeException("No table joined to " + m_mainTable + " holds " + colid);
    // Each table is joined only once, on the first column it shares with the main table.
    if (joined.add(t)) {
      String[] c = IMBaseFieldManager.getCommonFields(m_mainTable, t).get(0);
      from.append(" join ").append(t).append(" on ").append(m_mainTable).append('.').append(db(c[0]))
        .append('=').append(t).append('.').append(db(c[1]));
    }
    return t + "." + db(colid);
  }

  /** " and (...)" of a filter (see getMTDBIterator) on the column, "" when it restricts nothing. */
  private static String condition(String col, String filter, List<String> params) {
    StringBuilder any = new StringBuilder(), not = new StringBuilder();
    List<String> anyParams = new ArrayList<String>(), notParams = new ArrayList<String>();
    boolean dates = filter.startsWith("(");
    // A date filter uses only the text between "(" and the first ")"; the "()()" after it is
    // ignored, and with no ")" nothing is left, so nothing is restricted.
    for (String p : dates ? new String[] {filter.substring(1, Math.max(1, filter.indexOf(')')))} : filter.split(";")) {
      // The first "-" or ":" splits the bounds, so the "-" of a date filter must not appear inside
      // a bound.
      int i = p.indexOf(dates ? '-' : ':');
      // "!" goes first: "!a:b" excludes the literal "a:b" and is no range.
      if (p.startsWith("!")) {
        not.append(" and ").append(col).append("<>?");
        notParams.add(p.substring(1));
      } else if (i >= 0) {
        // The "1=1" lets either bound be left out: ":" alone matches every row.
        any.append(" or (1=1");
        if (i > 0) {
          any.append(" and ").append(col).append(">=?");
          anyParams.add(p.substring(0, i));
        }
        if (i < p.length() - 1) {
          any.append(" and ").append(col).append("<=?");
          anyParams.add(p.substring(i + 1));
        }
        any.append(")");
      } else if (p.length() > 0) {
        any.append(" or ").append(col).append("=?");
        anyParams.add(p);
      }
    }
    // Parameters follow the order of the SQL returned below: all alternatives first, then the
    // exclusions.
    params.addAll(anyParams);
    params.addAll(notParams);
    // e.g. "a;!b;c:d" gives " and (col=? or (1=1 and col>=? and col<=?)) and col<>?" with
    // parameters a, c, d, b.
    return (any.length() == 0 ? "" : " and (" + any.substring(4) + ")") + not;
  }

  /** The rows (column -&gt; value, null values left out) of a query with the parameters. */
  private static List<Properties> query(String sql, String... params) {
    List<Properties> rows = new ArrayList<Properties>();
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
      for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
      ResultSet rs = ps.executeQuery();
      ResultSetMetaData md = rs.getMetaData();
      while (rs.next()) {
        Properties p = new Properties();
        // A null value leaves its key out, so getProperty gives null or its default; keys are the
        // column labels.
        for (int i = 1; i <= md.getColumnCount(); i++) if (rs.getString(i) != null) p.setProperty(md.getColumnLabel(i), rs.getString(i));
        rows.add(p);
      }
      ps.close();
    } catch (SQLException e) {
      // The SQL goes into the message of the unchecked exception.
      throw new RuntimeException(sql + ": " + e.getMessage());
    }
    return rows;
  }
}
