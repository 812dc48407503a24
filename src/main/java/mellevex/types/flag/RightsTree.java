package mellevex.types.flag;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

/**
 * The HTML form part that edits a user's or a group's rights: one checkbox per right, nested
 * under the right it depends on (IMTypeur.RIGHTSDEPENDENCIES; a "!x" key means "while x is off").
 * <P>
 * Each box is named &lt;inputName&gt;_&lt;letter&gt; with the letter as its value, so the boxes
 * posted back, taken with IMRequest.getPropsWithPrefix(inputName + "_"), give the flag string
 * through IMTypeur.convertInput. A right forced on or off (IMTypeur.getRightsForcedState) is shown
 * checked or unchecked and disabled, and a right whose parent is off is disabled; disabled boxes
 * are not posted, so IMTypeur.applyForcedRights must be applied to the result. In group mode the
 * "use group rights" box is left out and the rights that hang on it being off are always enabled.
 */
public class RightsTree {

  /**
   * Runs after every click. A box without a parent and a forced box are left as they are. Any
   * other box is disabled when its parent is disabled and not forced. It is also disabled when the
   * parent's checked state is the wrong one: on-children need the parent checked, and data-neg
   * children need it unchecked.
   */
  static final String SCRIPT = "<SCRIPT>function imRightsUpdate() {\n"
    + " var boxes = document.getElementsByTagName('INPUT');\n"
    + " for (var i = 0; i < boxes.length; i++) {\n"
    + "  var b = boxes[i], p = b.getAttribute('data-parent');\n"
    + "  if (p == null || b.getAttribute('data-forced') != null) continue;\n"
    + "  p = document.getElementById(p);\n"
    + "  b.disabled = (p.disabled && p.getAttribute('data-forced') == null) || p.checked == (b.getAttribute('data-neg') != null);\n"
    + " }\n"
    + "}</SCRIPT>\n";

  protected IMTypeur m_type;
  protected boolean m_groupMode;
  /** removed rights; the value tells whether a right that is set is kept as a hidden field */
  protected Map<String, Boolean> m_removed = new HashMap<String, Boolean>();

  public RightsTree(IMTypeur type, boolean groupMode) {
    m_type = type;
    m_groupMode = groupMode;
  }

  /**
   * Leaves a right and the rights under it out of the tree. With keepValue, those of them that
   * are set go into hidden fields, so that saving the form neither grants nor takes them.
   */
  public void removeRight(String right, boolean keepValue) {
    // A later call for the same right replaces the earlier keepValue.
    m_removed.put(right, Boolean.valueOf(keepValue));
  }

  /**
   * The tree of boxes for the rights in flags (null for none).
   */
  public String toHTML(String inputName, String flags) {
    String fl = flags == null ? "" : flags;
    IMProperties forced = IMTypeur.getRightsForcedState();
    StringBuffer sb = new StringBuffer(SCRIPT);
    sb.append("<UL CLASS=rightstree>\n");
    // Only rights that hang on no other right start at the top. The others are drawn under their
    // parent.
    for (String right : m_type.enumValues()) {
      if (isDependent(right)) continue;
      // In group mode this box is not drawn. Its children go at the top level, with checked false
      // and not blocked. So rights needing it off are enabled, rights needing it on are disabled,
      // and the script never changes either.
      if (m_groupMode && IMTypeur.USE_GROUP_RIGHTS.equals(right)) {
        appendChildren(sb, inputName, right, null, false, false, fl, forced, false);
      } else {
        appendRight(sb, inputName, right, null, false, true, fl, forced, false);
      }
    }
    sb.append("</UL>\n");
    return sb.toString();
  }

  /**
   * True when the right hangs on another one.
   */
  static boolean isDependent(String right) {
    // Sets under both plain and "!" keys count. Every call scans all the sets.
    for (Set<String> deps : IMTypeur.RIGHTSDEPENDENCIES.values()) {
      if (deps.contains(right)) return true;
    }
    return false;
  }

  /**
   * One right with its box (or its hidden field, when removed) and the rights under it.
   */
  void appendRight(StringBuffer sb, String name, String right, String parentId, boolean neg,
                   boolean enabled, String flags, IMProperties forced, boolean hidden) {
    String field = name + "_" + right;
    String value = Helper.htmlEncode(right);
    // A flag is set when its letter occurs anywhere in flags, so the letters may be in any order.
    boolean isSet = flags.indexOf(right) != -1;
    Boolean keep = m_removed.get(right);
    // hidden is true for the rights under a removed right that keeps its value. keep is null
    // unless this right itself was removed.
    if (hidden || keep != null) {
      // When hidden is true, keep may be null. || stops before keep is read.
      if ((hidden || keep.booleanValue()) && isSet) {
        sb.append("<INPUT TYPE=HIDDEN NAME=\"" + Helper.htmlEncode(field) + "\" VALUE=\"" + value + "\">\n");
      }
      // the rights under a removed right go with it
      if (hidden || keep.booleanValue()) appendChildren(sb, name, right, null, false, false, flags, forced, true);
      return;
    }
    String state = IMTypeur.getRightForcedState(forced, right);
    boolean isForced = !IMTypeur.NONFORCED.equals(state);
    // A forced right shows its forced state, not the stored flag.
    boolean checked = isForced ? IMTypeur.FORCEDON.equals(state) : isSet;
    // The field name is also the element id, which the children's data-parent points to.
    String id = Helper.htmlEncode(field);
    // data-forced keeps the script from changing this box, and it keeps a disabled forced parent
    // from blocking its children.
    sb.append("<LI><INPUT TYPE=CHECKBOX NAME=\"" + id + "\" ID=\"" + id + "\" VALUE=\"" + value + "\""
      + (checked ? " CHECKED" : "") + (isForced || !enabled ? " DISABLED" : "")
      + (isForced ? " data-forced=\"" + state + "\"" : "")
      + (parentId != null ? " data-parent=\"" + Helper.htmlEncode(parentId) + "\"" + (neg ? " data-neg=\"1\"" : "") : "")
      + " onClick=\"imRightsUpdate()\"> <LABEL FOR=\"" + id + "\">"
      + Helper.htmlEncode(m_type.displayLongText(right)) + "</LABEL>\n");
    // a right disabled only because of its parent passes that on to the rights under it
    appendChildren(sb, name, right, field, checked, !enabled && !isForced, flags, forced, false);
    sb.append("</LI>\n");
  }

  /**
   * The rights that hang on the right being on, then those that hang on it being off, in the
   * order of enumValues, in a nested list.
   */
  void appendChildren(StringBuffer sb, String name, String right, String id, boolean checked,
                      boolean blocked, String flags, IMProperties forced, boolean hidden) {
    Set<String> on = IMTypeur.RIGHTSDEPENDENCIES.get(right);
    Set<String> off = IMTypeur.RIGHTSDEPENDENCIES.get("!" + right);
    if (on == null && off == null) return;
    // Top-level group-mode children and hidden fields are written without a nested list.
    boolean nested = id != null && !hidden;
    if (nested) sb.append("<UL>\n");
    // Walking enumValues rather than the sets keeps the rights in a fixed order.
    for (String child : m_type.enumValues()) {
      if (on != null && on.contains(child)) {
        // Enabled only while the parent is checked and nothing above it blocks.
        appendRight(sb, name, child, id, false, !blocked && checked, flags, forced, hidden);
      } else if (off != null && off.contains(child)) {
        // Enabled only while the parent is unchecked and nothing above it blocks.
        appendRight(sb, name, child, id, true, !blocked && !checked, flags, forced, hidden);
      }
    }
    if (nested) sb.append("</UL>\n");
  }
}
