package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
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
import java.util.TreeSet;

/**
 * A part of a layout: the root, a group, a data source nester, an element or a macro. A layout is
 * a line-oriented XML file; each part reads its own lines (parseXML) and writes them back
 * (generateXML), renders itself (getHtml) and is edited in the layout editor.
 */
public abstract class LayoutPart {

  /** the scheduler tables usable as repeating parttype (names hold no '_') */
  public static final String TYPEPATINSURER = "SchedulerPatientInsurer";
  public static final String TYPEORDERREFERRER = "SchedulerOrderReferrer";
  public static final String TYPEORDERINSURER = "SchedulerOrderInsurer";
  public static final String TYPEDEVPROC = "SchedulerDeviceProcedure";
  public static final String TYPECOMBPROC = "SchedulerCombinedProcedure";
  public static final String TYPEPROCINTER = "SchedulerProcedureInterRelation";
  public static final String TYPEPROCICD9 = "SchedulerProcedureICD9";

  /** every layout type */
  public static final List<String> LAYOUTTYPES = Collections.unmodifiableList(Arrays.asList(
    "report", "notify", "generic", "schPatient", "schPatient.CheckIn", "schOrder", "schOrder.CheckIn",
    "schOrder.CheckOut", "schOrder.Cancel", "schPrint", "schDevice", "schProcedure", "schReferrer",
    "schInsurer"));

  /** layout type -&gt; the parttypes whose groups repeat once per record ("generic": see AreaGroup) */
  public static final Map<String, Set<String>> REPEATING_TYPES = new HashMap<String, Set<String>>();
  static {
    // Every layout type gets a set, so REPEATING_TYPES.get never returns null for a type in
    // LAYOUTTYPES.
    for (String lt : LAYOUTTYPES) REPEATING_TYPES.put(lt, new HashSet<String>());
    REPEATING_TYPES.get("report").addAll(Arrays.asList("addendum", "external"));
    REPEATING_TYPES.get("notify").add("study");
    // schPrint is in both lists, so it gets both the patient and the order parttypes.
    for (String lt : new String[] {"schPatient", "schPatient.CheckIn", "schPrint"})
      REPEATING_TYPES.get(lt).add(TYPEPATINSURER);
    for (String lt : new String[] {"schOrder", "schOrder.CheckIn", "schOrder.CheckOut", "schOrder.Cancel", "schPrint"})
      REPEATING_TYPES.get(lt).addAll(Arrays.asList(TYPEPATINSURER, TYPEORDERREFERRER, TYPEORDERINSURER));
    REPEATING_TYPES.get("schDevice").add(TYPEDEVPROC);
    REPEATING_TYPES.get("schProcedure").addAll(Arrays.asList(TYPEDEVPROC, TYPECOMBPROC, TYPEPROCINTER, TYPEPROCICD9));
  }

  protected LayoutPart m_parent;
  /** the attributes of the part's tag */
  protected Properties properties = new Properties();
  /** property -&gt; allowed value kind (see checkAttribute), null for macros */
  protected Map<String, Object> m_validProps;
  /** the last check error of the part, shown in the editor */
  protected String m_serror = null;
  /** set while getID generates an ID */
  protected boolean underGetID = false;

  protected LayoutPart(LayoutPart parent, Map<String, Object> validProps) {
    m_parent = parent;
    m_validProps = validProps;
  }

  /** One indentation step more. */
  public static String indent(String ind) {
    return ind + "  ";
  }

  /** One indentation step less. */
  public static String unIndent(String ind) {
    // Fewer than two characters give "", never an exception.
    return ind.length() >= 2 ? ind.substring(2) : "";
  }

  protected static String indentXML(String ind) {
    return ind + "  ";
  }

  /** The properties as ' key="value"', sorted; values are HTML encoded (parseAttribute decodes them). */
  protected static String props2attribs(Properties props) {
    StringBuffer sb = new StringBuffer();
    // Sorted keys make the same properties always produce the same XML, whatever their order in
    // the Properties.
    for (String key : new TreeSet<String>(props.stringPropertyNames()))
      sb.append(" ").append(key).append("=\"").append(Helper.htmlEncode(props.getProperty(key))).append("\"");
    return sb.toString();
  }

  /**
   * A new, unparsed part for a tag name ("areagroup", "element", ...) or the line that starts it
   * ("&lt;areagroup ..."); null when the line starts no part. A part made from a bare name gets a
   * fresh ID, so the editor can address it.
   */
  protected static LayoutPart getPart(String tagOrLine, LayoutPart parent) throws IMException {
    String s = tagOrLine.trim();
    boolean line = s.startsWith("<");
    String tag = line ? s.substring(1) : s;
    // The tag is the run of letters after an optional "<". Both "<areagroup id=..." and
    // "areagroup" give "areagroup", while a blank line or "</layout>" gives "" and so null.
    int i = 0;
    while (i < tag.length() && Character.isLetter(tag.charAt(i))) i++;
    tag = tag.substring(0, i);
    LayoutPart lp;
    if ("areagroup".equals(tag)) lp = new AreaGroup(parent);
    else if ("conditionalareagroup".equals(tag)) lp = new ConditionalAreaGroup(parent);
    else if ("datasourcenester".equals(tag)) lp = new DataSourceNester(parent);
    else if ("element".equals(tag)) lp = new Element(parent);
    else if ("reporttable".equals(tag)) lp = new LayoutTable(parent);
    else return null;
    if (!line && !(lp instanceof DataSourceNester)) {
      // Only a part made from a bare name is numbered, with the first free "element1", "element2",
      // ... in the whole tree, so parent must then be non-null. Parsed parts keep the ID from
      // their attributes, and nesters get none.
      int n = 1;
      while (parent.isIDinUse(tag + n, true)) n++;
      lp.setID(tag + n);
    }
    return lp;
  }

  /** The next line without its &lt;!--...--&gt; comments; IOException at the end of the input. */
  protected static String readLine(BufferedReader br) throws IOException {
    String line = br.readLine();
    // The end of input becomes an IOException, which the parsers report as an unterminated part.
    if (line == null) throw new IOException("Unexpected end of layout");
    int i;
    // Each comment is cut out. An unclosed "<!--" drops the rest of this line only, and the next
    // line is read as it stands.
    while ((i = line.indexOf("<!--")) >= 0) {
      int j = line.indexOf("-->", i);
      line = line.substring(0, i) + (j < 0 ? "" : line.substring(j + 3));
    }
    return line;
  }

  public String getID() {
    return getProperty("id");
  }

  /** Sets the ID; null removes it. */
  public void setID(String id) throws IMException {
    if (id == null) properties.remove("id");
    else properties.setProperty("id", id);
  }

  /** Sets a property from the editor's properties form; null or "" removes it. */
  public void setProperty(String key, String value) {
    // No property ever holds "", and an emptied form field clears its property.
    if (value == null || value.length() == 0) properties.remove(key);
    else properties.setProperty(key, value);
  }

  public LayoutRoot getRoot() {
    LayoutPart lp = this;
    while (lp != null && !(lp instanceof LayoutRoot)) lp = lp.m_parent;
    return (LayoutRoot) lp;
  }

  public LayoutPart getParent() {
    return m_parent;
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public String getProperty(String key, String def) {
    return properties.getProperty(key, def);
  }

  public abstract void check() throws IMException;

  /** Checks every property against the valid properties of the part. */
  public void checkProperties() throws IMException {
    // The ID is checked too, so a part with an ID needs an "id" entry among its valid properties.
    for (String key : properties.stringPropertyNames()) {
      String val = properties.getProperty(key);
      if (!checkAttribute(key, val, m_validProps))
        throw new IMException("Invalid value (" + val + ") for property " + key + ".");
    }
  }

  /** Throws the first error stored in the subtree. */
  public abstract void checkErrorMessages() throws IMException;

  public abstract String generateXML(String indent);

  public abstract void parseXML(String firstLine, BufferedReader br) throws IMException;

  /** In "xml editing" mode trStyle carries the editor buttons (see getEditorPart). */
  public abstract String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle);

  protected abstract boolean isVisible(String mode, LayoutDataSource lds);

  public abstract String getPropertiesForm(String indent, IMSession session);

  /** An editor form row per property, in the given order, with inputs named rty_&lt;property&gt;. */
  protected String getPropertiesForm(String ind, IMSession session, Map<String, Object> validProps,
                                     List<String> order, Properties displayNames) {
    StringBuffer sb = new StringBuffer(ind + "<table class=\"propsForm\">\n");
    for (String key : order) {
      String dn = displayNames == null ? null : displayNames.getProperty(key);
      sb.append(indent(ind) + "<tr>\n" + getFormElement(indent(indent(ind)), key, validProps.get(key), dn)
                + indent(ind) + "</tr>\n");
    }
    return sb.append(ind + "</table>\n").toString();
  }

  /**
   * The cells "name: " and its input rty_&lt;name&gt;: a select for a Boolean, a Collection or a Map
   * (keyed by layout type), else a text box.
   */
  protected String getFormElement(String tab, String propName, Object validValue, String displayName) {
    String cur = getProperty(propName, "");
    String name = "rty_" + propName;
    StringBuffer sb = new StringBuffer(tab + "<td>" + (displayName == null ? propName : displayName) + ": </td>\n");
    Collection<?> choices = null;
    // A Map with no entry for the layout type gives no choices, and so a text box.
    if (validValue instanceof Boolean) choices = Arrays.asList("true", "false");
    else if (validValue instanceof Collection) choices = (Collection<?>) validValue;
    else if (validValue instanceof Map) choices = (Collection<?>) ((Map<?, ?>) validValue).get(getRoot().getLayoutType());
    if (choices != null) {
      sb.append(tab + "<td><select id=\"" + name + "\" name=\"" + name + "\">\n");
      // The empty first option lets the user clear the property, since setProperty removes "".
      sb.append(indent(tab) + "<option value=\"\"></option>\n");
      for (Object o : choices)
        sb.append(indent(tab) + "<option value=\"" + Helper.htmlEncode("" + o) + "\"" + (cur.equals(o) ? " selected" : "")
                  + ">" + Helper.htmlEncode("" + o) + "</option>\n");
      sb.append(tab + "</select></td>\n");
    } else {
      sb.append(tab + "<td><input type=text size=40 id=\"" + name + "\" name=\"" + name + "\" value=\""
                + Helper.htmlEncode(cur) + "\"></td>\n");
    }
    return sb.toString();
  }

  /**
   * Whether val suits the valid value of key: "" any text, Boolean "true"/"false", Long a number,
   * a Collection one of it, a Map one of its entry for the layout type, another String a
   * character class like "A..Za..z". No valid properties: any; an unknown key: false.
   */
  protected boolean checkAttribute(String key, String val, Map<String, Object> validProps) throws IMException {
    if (validProps == null) return true;
    if (!validProps.containsKey(key)) return false;
    Object v = validProps.get(key);
    // Only exact lower-case text is accepted.
    if (v instanceof Boolean) return "true".equals(val) || "false".equals(val);
    if (v instanceof Long) {
      try {
        // Surrounding blanks are allowed, but "1.5" or a number beyond the long range fails.
        Long.parseLong(val.trim());
        return true;
      } catch (NumberFormatException e) {
        return false;
      }
    }
    if (v instanceof Collection) return ((Collection<?>) v).contains(val);
    if (v instanceof Map) {
      Collection<?> c = (Collection<?>) ((Map<?, ?>) v).get(getRoot().getLayoutType());
      // A layout type without an entry allows no value.
      return c != null && c.contains(val);
    }
    String spec = (String) v;
    if (spec.length() == 0) return true;
    // The spec is read in groups of four characters, first..last. "a..z0..9" accepts "ab12" and
    // rejects "Ab". The middle two characters of a group are not compared, and a trailing group
    // shorter than four is ignored.
    for (int i = 0; i < val.length(); i++) {
      char c = val.charAt(i);
      boolean ok = false;
      for (int j = 0; j + 3 < spec.length() && !ok; j += 4)
        ok = c >= spec.charAt(j) && c <= spec.charAt(j + 3);
      if (!ok) return false;
    }
    // A character-class spec never accepts "".
    return val.length() > 0;
  }

  /**
   * Reads the attribute name="value" (or name='value', or name=value up to a blank, "&gt;" or
   * "/&gt;") at the front of rest into props, HTML-decoding the value. Returns the rest without
   * leading blanks. The values are checked later (checkProperties).
   */
  public String parseAttribute(String rest, Properties props, Map<String, Object> validProps) throws IMException {
    rest = rest.trim();
    // Running out of text means the tag's ">" is missing. The exception ends the callers'
    // attribute loops.
    if (rest.length() == 0) throw new IMException("Unterminated tag");
    int i = 0;
    while (i < rest.length() && "= \t>/".indexOf(rest.charAt(i)) < 0) i++;
    // Nothing was read here (e.g. a lone "/" or "="), so failing keeps the callers from looping
    // forever on the same text.
    if (i == 0) throw new IMException("Malformed attribute at: " + rest);
    String key = rest.substring(0, i);
    String r = rest.substring(i).trim();
    if (!r.startsWith("=")) {
      // A bare name, as in "<element hidden>", is stored as "true".
      props.setProperty(key, "true");
      return r;
    }
    r = r.substring(1).trim();
    String val;
    if (r.startsWith("\"") || r.startsWith("'")) {
      // The value ends at the next quote of the same kind. There are no escapes, so the other kind
      // of quote may appear inside.
      int e = r.indexOf(r.charAt(0), 1);
      if (e < 0) throw new IMException("Unterminated value of " + key);
      val = r.substring(1, e);
      r = r.substring(e + 1);
    } else {
      // An unquoted value ends at a blank, ">" or "/>", so a lone "/" belongs to it.
      int e = 0;
      while (e < r.length() && !Character.isWhitespace(r.charAt(e)) && r.charAt(e) != '>' && !r.startsWith("/>", e)) e++;
      val = r.substring(0, e);
      r = r.substring(e);
    }
    // The value is decoded to match the encoding in props2attribs.
    props.setProperty(key, Helper.htmlDecode(val));
    return r.trim();
  }

  public Map<String, Object> getValidProps() {
    return m_validProps;
  }

  /** The part with the ID in this subtree (this part included), requestor excepted; null for a null ID. */
  public LayoutPart getDescendant(String id, LayoutPart requestor) {
    if (id == null) return null;
    // The search is depth-first in document order, so the first of several parts with the ID is
    // returned. The requestor itself is skipped, but its subtree is still searched.
    if (this != requestor && id.equals(getID())) return this;
    for (LayoutPart lp : getChildren()) {
      LayoutPart d = lp.getDescendant(id, requestor);
      if (d != null) return d;
    }
    return null;
  }

  public LayoutPart getDescendant(String id) {
    return getDescendant(id, null);
  }

  public abstract List<LayoutPart> getChildren();

  public abstract void addChild(String tag, String afterID, IMRequest request) throws IMException;

  public abstract void removeChild(String id) throws IMException;

  public abstract void fwdChild(String id) throws IMException;

  public abstract void bckChild(String id) throws IMException;

  public abstract LayoutPart clone(LayoutPart newParent) throws IllegalArgumentException,
    InstantiationException, IllegalAccessException, InvocationTargetException;

  /** Initialises the subtree after parsing. */
  public void init() throws IMException {
    for (LayoutPart lp : getChildren()) lp.init();
  }

  /** Lets the validator see the mandatory inputs of the subtree. */
  public void checkMandatory(Validator validator) {
    for (LayoutPart lp : getChildren()) lp.checkMandatory(validator);
  }

  /** The aggregate fields that the parts of the subtree show. */
  public Set<StrictFieldPointer> getContainedAggregates() {
    Set<StrictFieldPointer> res = new HashSet<StrictFieldPointer>();
    for (LayoutPart lp : getChildren()) res.addAll(lp.getContainedAggregates());
    return res;
  }

  /** True if this part or a group around it has the parttype. */
  public boolean isInType(String parttype) {
    // The walk starts with the part itself, and only AreaGroups carry a parttype.
    for (LayoutPart lp = this; lp != null; lp = lp.m_parent)
      if (lp instanceof AreaGroup && parttype.equals(((AreaGroup) lp).getType())) return true;
    return false;
  }

  /** Groups are written without table markup only in print-friendly mode (see AreaGroup). */
  protected boolean isTablelessMode(String mode, LayoutDataSource lds) {
    return "printfriendly".equals(mode);
  }

  /** The editor frame colour: red for a part with an error. */
  protected String getXMLBorderColor() {
    // An error takes precedence over the nester colour.
    if (m_serror != null) return "#ff4040";
    if (this instanceof DataSourceNester) return "#80c080";
    return "#8080ff";
  }

  /**
   * The editor header of the part: its selection box, ID, kind, error and buttons; "#ID#" in
   * buttons stands for the URL-encoded ID.
   */
  protected String getEditorPart(String ind, IMSession session, String buttons) {
    String id = getID() == null ? "" : getID();
    // The ID is HTML-encoded in the page and URL-encoded in the buttons.
    return ind + "<input type=checkbox name=\"selected_ID\" value=\"" + Helper.htmlEncode(id) + "\"> <b>"
      + Helper.htmlEncode(id) + "</b> <i>" + getClass().getSimpleName() + "</i>"
      + (m_serror == null ? "" : " <font color=red>" + Helper.htmlEncode(m_serror) + "</font>") + " "
      + (buttons == null ? "" : Helper.replace(buttons, "#ID#", Helper.URLEncode(id))) + "\n";
  }

  protected boolean isIDinUse(String id, boolean wholeTree) {
    // Outside a layout, the search falls back to this subtree.
    LayoutPart top = wholeTree && getRoot() != null ? getRoot() : this;
    return top.getDescendant(id) != null;
  }

  protected boolean isFirstChild(LayoutPart lp) {
    return getChildren().indexOf(lp) == 0;
  }

  protected boolean isLastChild(LayoutPart lp) {
    List<LayoutPart> c = getChildren();
    return c.indexOf(lp) == c.size() - 1;
  }

  /** True if this part comes before the other in document (rendering) order. */
  public boolean preceeds(LayoutPart other) {
    List<LayoutPart> all = new ArrayList<LayoutPart>();
    // Pre-order puts a parent before its children and keeps siblings in list order. A part not in
    // the tree gets index -1 and so precedes every part in it.
    collect(getRoot() == null ? this : getRoot(), all);
    return all.indexOf(this) < all.indexOf(other);
  }

  private static void collect(LayoutPart lp, List<LayoutPart> into) {
    into.add(lp);
    for (LayoutPart c : lp.getChildren()) collect(c, into);
  }
}
