package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of all field types: a plain string. A field's type class is found by name: the class
 * IMType&lt;COLID&gt; (e.g. enumeration.IMTypeSTAT) when one exists, else IMType&lt;VR&gt; (e.g.
 * date.IMTypeDA, string.IMTypePN, flag.IMTypeur) with the VR of the field dictionary, else this
 * class. The DICOM number VRs share number.IMTypeNumber and DT is date.IMTypeDA_TM.
 */
public class IMType {

  /** the packages below mellevex.types that hold the type classes */
  static final String[] PACKAGES = {"date", "enumeration", "flag", "number", "string"};
  /** VRs whose type class has another name */
  static final Properties VRALIASES = new Properties();
  /** type name -> its instance, or null when no class has that name */
  static final Map<String, IMType> TYPES = new HashMap<String, IMType>();
  /**
   * The fallback for every VR or name that has no type class.
   */
  static final IMType STRING = new IMType();

  static {
    String[] numbers = {"IS", "DS", "US", "UL", "SS", "SL", "FL", "FD"};
    // All number VRs map to the one class IMTypeNumber.
    for (int i = 0; i < numbers.length; i++) VRALIASES.setProperty(numbers[i], "Number");
    VRALIASES.setProperty("DT", "DA_TM");
  }

  /** The type of a VR; an unknown or empty VR is a plain string. */
  public static IMType getTypeFor(String vr) {
    if (vr == null) return STRING;
    // The alias, else the VR itself: "DS" looks for IMTypeNumber and "DA" looks for IMTypeDA.
    IMType t = findType(VRALIASES.getProperty(vr, vr));
    return t == null ? STRING : t;
  }

  /** The type of a field: its own class IMType&lt;fid&gt; when there is one, else by VR. */
  public static IMType getTypeFor(String fid, String vr) {
    // A field's own class comes first: "STAT" finds IMTypeSTAT before its VR is looked at.
    IMType t = fid == null ? null : findType(fid);
    return t == null ? getTypeFor(vr) : t;
  }

  /** The type of a field of the field dictionary. */
  public static IMType getTypeForColid(String colid) {
    return getTypeFor(colid, IMBaseFieldManager.staticGetVR(colid));
  }

  /** The instance of the class IMType&lt;name&gt; in one of PACKAGES, or null; cached. */
  static synchronized IMType findType(String name) {
    // containsKey rather than get, because null is cached for names with no class, and that lookup
    // must not run again.
    if (TYPES.containsKey(name)) return TYPES.get(name);
    IMType t = null;
    // The search stops at the first package in PACKAGES order that has the class. An empty name
    // skips the search and caches null.
    for (int i = 0; t == null && name.length() > 0 && i < PACKAGES.length; i++) {
      try {
        Class<?> c = Class.forName("mellevex.types." + PACKAGES[i] + ".IMType" + name);
        // A class of that name that is not an IMType is ignored, and the search goes on.
        if (IMType.class.isAssignableFrom(c)) t = (IMType) c.getDeclaredConstructor().newInstance();
      } catch (ClassNotFoundException | NoClassDefFoundError e) {
        // no such class in this package (NoClassDefFoundError: a name that differs in case)
      } catch (ReflectiveOperationException e) {
        Helper.DEBUG("IMType.findType", name + ": " + e);
      }
    }
    // A miss is cached too, so a name that found no class stays null from then on.
    TYPES.put(name, t);
    return t;
  }

  /**
   * The filters of a list file: its "qf_&lt;COLID&gt;" entries as COLID -&gt; filter string.
   */
  public static Properties getSingleFilterProperties(String listFile) {
    IMProperties rec = new IMProperties();
    rec.recRead(listFile);
    Properties filters = new Properties();
    for (String key : rec.stringPropertyNames()) {
      // "qf_STAT" gives "STAT". Other entries of the list file are ignored.
      if (key.startsWith("qf_")) filters.setProperty(key.substring(3), rec.getProperty(key));
    }
    return filters;
  }

  /**
   * The SQL condition of the filters of a list file, " AND ..." per filter ("" for none); the
   * field manager gives the columns.
   */
  public static String createFilterClause(String filterFile, FieldManager fm) {
    // fm must be an IMBaseFieldManager, or the cast throws ClassCastException.
    return ((IMBaseFieldManager) fm).createFilterClause(getSingleFilterProperties(filterFile));
  }

  /**
   * The value of a column of the current row; the columns of a composite DB name "a,b" are
   * joined with "_".
   */
  public static String getValueFromRS(ResultSet rs, String dbName) throws SQLException {
    // A DB name "A, B" whose columns hold "1" and null gives "1_".
    if (dbName.indexOf(',') < 0) return rs.getString(dbName.trim());
    StringBuffer sb = new StringBuffer();
    String[] cols = dbName.split(",");
    for (int i = 0; i < cols.length; i++) {
      String v = rs.getString(cols[i].trim());
      // A null column adds "", so each part keeps its position between the '_'.
      sb.append(i > 0 ? "_" : "").append(v == null ? "" : v);
    }
    return sb.toString();
  }

  /**
   * A SELECT named name offering values with the labels names, value selected. Options:
   * "strictRange"=true offers only the given values (else an unlisted value is added),
   * "onChangeUrl" runs on change (a "javascript:" URL as script).
   */
  public static StringBuffer inputSelect(String name, String value, String[] values, String[] names,
                                         Properties opts, boolean multiple, boolean emptyOption) {
    StringBuffer sb = new StringBuffer("<SELECT name='").append(Helper.htmlEncode(name)).append("'");
    if (multiple) sb.append(" MULTIPLE");
    String url = opts == null ? null : opts.getProperty("onChangeUrl");
    if (url != null) {
      // "javascript:" has 11 characters, so "javascript:go()" runs "go()". Any other URL becomes a
      // location change.
      String js = url.startsWith("javascript:") ? url.substring(11)
        : "self.location.href='" + url + "'";
      // The script is HTML-encoded because it sits in a double-quoted attribute.
      sb.append(" onChange=\"").append(Helper.htmlEncode(js)).append("\"");
    }
    sb.append(">\n");
    if (emptyOption) sb.append(" <OPTION value=''>\n");
    boolean found = false;
    // names must have at least as many entries as values.
    for (int i = 0; i < values.length; i++) {
      // A null value matches no option, so none is selected.
      boolean sel = values[i].equals(value);
      found |= sel;
      sb.append(" <OPTION value='").append(Helper.htmlEncode(values[i])).append("'")
        .append(sel ? " SELECTED>" : ">").append(Helper.htmlEncode(names[i])).append("\n");
    }
    boolean strict = opts != null && "true".equals(opts.getProperty("strictRange"));
    // A non-empty current value that is not offered is added at the end and selected, unless
    // strictRange is set.
    if (!found && !strict && value != null && value.length() > 0) {
      sb.append(" <OPTION value='").append(Helper.htmlEncode(value)).append("' SELECTED>")
        .append(Helper.htmlEncode(value)).append("\n");
    }
    return sb.append("</SELECT>\n");
  }

  /** The value as plain text; null is "". */
  public String displayText(String value) {
    return value == null ? "" : value;
  }

  /** The label of a value. */
  public String display(String value) {
    return displayText(value);
  }

  /** The value spelled out in full. */
  public String displayLongText(String value) {
    return displayText(value);
  }

  /** The value as plain text in a table cell (and in exports). */
  public String displayFieldText(String value, String fid, Result result, Properties props) {
    return displayText(value);
  }

  /** The value as HTML in a table cell. */
  public String displayField(String value, String fid, Result result, Properties props, IMSession sess) {
    // Subclasses that override only displayFieldText still get HTML-encoded output here.
    return Helper.htmlEncode(displayFieldText(value, fid, result, props));
  }

  /**
   * The edit input of field fid in a form: a text input "qe_&lt;fid&gt;" plus the old value in a
   * hidden "qo_&lt;fid&gt;".
   */
  public String inputField(String fid, String value, Properties props, IMBaseFieldManager fm,
                           boolean usedefault, IMSession sess) throws IOException {
    String v = Helper.htmlEncode(value == null ? "" : value);
    // The old value in qo_ lets the receiver compare it with the new value in qe_.
    return "<INPUT type=hidden name='qo_" + fid + "' value='" + v + "'>"
      + "<INPUT type=text name='qe_" + fid + "' value='" + v + "'>";
  }

  /** A text input named name holding value. */
  public String input(String name, String value, boolean usedefault, IMSession sess, Properties props)
    throws IOException {
    return "<INPUT type=text name='" + Helper.htmlEncode(name) + "' value='"
      + Helper.htmlEncode(value == null ? "" : value) + "'>";
  }

  /** The new value of field name posted by inputField, or null. */
  public String convertNewValue(HttpServletRequest request, String name) {
    return request.getParameter("qe_" + name);
  }

  /** The value of field name posted as the request parameter name, or null. */
  public String convertInputField(HttpServletRequest request, String name) {
    return request.getParameter(name);
  }

  /** The value from the parameters posted by input(): the first one, or null. */
  public String convertInput(Properties params) {
    // A Properties has no order, so with several parameters the one taken is not defined.
    return params.isEmpty() ? null : params.getProperty((String) params.keys().nextElement());
  }

  /** A DICOM value as the value stored in the database. */
  public String convertSQL(String value) {
    return value;
  }

  /** The value in one normal form, so equal values compare equal; null is "". */
  public String canonize(String value) {
    return value == null ? "" : value;
  }

  /** The search input named name for a filter on the field: a text input. */
  public String selectField(String text, String value, String name, IMBaseFieldManager fm) throws IOException {
    return input(name, value, false, null, null);
  }

  /** The filter input of the field: a free-text search. */
  public IMFilter getFilter(int fid) {
    return new IMFilterSearch(fid);
  }

  /** The values of an enumeration type, in order; none here. */
  public String[] enumValues() {
    return new String[0];
  }

  /**
   * True when value matches the filter string filter (see IMFilterString) as the database matches
   * it in a list; strict: parts not marked "~" match the whole value. A bad filter matches nothing.
   */
  public boolean isMatching(String filter, String value, boolean strict) {
    try {
      IMFilterString fs = new IMFilterString(filter);
      fs.setGloballyStrict(strict);
      // The clause is built on the column "v", the alias given to the bound value below.
      String clause = fs.getSQLClause("v", false);
      // A filter that gives no clause matches every value.
      if (clause == null) return true;
      // The database evaluates the same clause it uses on a list, so this result agrees with list
      // filtering. A null value is bound as "".
      PreparedStatement stmt = IMEnv.getDB().prepareStatement("select (" + clause + ") from (select ? as v) as t");
      stmt.setString(1, value == null ? "" : value);
      ResultSet rs = stmt.executeQuery();
      boolean res = rs.next() && rs.getBoolean(1);
      stmt.close();
      return res;
    } catch (IMException | SQLException e) {
      Helper.DEBUG("IMType.isMatching", filter + ": " + e);
      // A bad filter or a database error matches nothing.
      return false;
    }
  }
}
