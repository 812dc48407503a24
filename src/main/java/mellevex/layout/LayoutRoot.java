package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The top of a layout, the tag &lt;layout type="..."&gt;: it holds the layout type (one of
 * LAYOUTTYPES), the Validator of the form and the parts, and renders the whole layout.
 */
public class LayoutRoot extends LayoutPart {

  private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
  static {
    // The type must be one of LAYOUTTYPES, a Collection value (see checkAttribute).
    VALIDPROPS.put("type", LAYOUTTYPES);
  }

  protected List<LayoutPart> children = new ArrayList<LayoutPart>();
  private Validator m_validator = new Validator();

  public LayoutRoot() {
    super(null, VALIDPROPS);
  }

  /**
   * Reads a layout (the &lt;layout&gt; tag on its first non-blank line), initialises and checks
   * it; the errors of the parts stay on them (see checkErrorMessages).
   */
  public static LayoutRoot read(BufferedReader br) throws IMException, IOException {
    // Lines that are blank before "<layout" are skipped, including lines left blank once readLine
    // removes comments.
    String line = readLine(br);
    while (line.trim().length() == 0) line = readLine(br);
    LayoutRoot root = new LayoutRoot();
    // The order is parse, init, then check, so check runs on initialised parts. check stores part
    // errors on the parts; only parsing, init and the root's own properties throw from here.
    root.parseXML(line, br);
    root.init();
    root.check();
    return root;
  }

  public String getLayoutType() {
    return getProperty("type");
  }

  public Validator getValidator() {
    return m_validator;
  }

  public void setValidator(Validator validator) {
    m_validator = validator;
  }

  /**
   * A new validator of the layout's form: the site variant's (SITE_VARIANT of setenv.prp) for the
   * layout type, mellevex.layout.validator.&lt;variant&gt;_&lt;type&gt;Validator (e.g.
   * Community_schOrderValidator), else a Validator without rules.
   */
  public Validator createValidator() {
    try {
      // The class name joins SITE_VARIANT and the layout type. For "schOrder.CheckIn", the dot
      // makes it a class CheckInValidator in a subpackage ending in "_schOrder".
      Class<?> c = Class.forName("mellevex.layout.validator." + IMEnv.getEnv("SITE_VARIANT") + "_" + getLayoutType() + "Validator");
      // A class that is found but is not a Validator, or that cannot be built through a
      // no-argument constructor, also yields a Validator without rules.
      if (Validator.class.isAssignableFrom(c)) return (Validator) c.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      // no validator of the site for the layout type
    }
    return new Validator();
  }

  /** Checks the properties, and every part (an error stays on its part, see checkErrorMessages). */
  @Override
  public void check() throws IMException {
    // Each part's error is stored on that part and cleared when it passes, so one bad part doesn't
    // stop the others.
    for (LayoutPart lp : children) {
      try {
        lp.check();
        lp.m_serror = null;
      } catch (IMException e) {
        lp.m_serror = e.getMessage();
      }
    }
    // The root's own type is checked last, and a failure here is thrown.
    checkProperties();
  }

  /** Throws the first error stored on a part of the layout. */
  @Override
  public void checkErrorMessages() throws IMException {
    // Children go to the front of the list, so parts are visited depth-first in document order,
    // macros of elements included. The first error found is thrown, prefixed with its part's ID.
    List<LayoutPart> todo = new ArrayList<LayoutPart>(children);
    while (!todo.isEmpty()) {
      LayoutPart lp = todo.remove(0);
      if (lp.m_serror != null) throw new IMException((lp.getID() == null ? "" : lp.getID() + ": ") + lp.m_serror);
      todo.addAll(0, lp.getChildren());
    }
  }

  @Override
  public String generateXML(String ind) {
    StringBuffer sb = new StringBuffer(ind + "<layout" + props2attribs(properties) + ">\n");
    for (LayoutPart lp : children) sb.append(lp.generateXML(indentXML(ind)));
    return sb.append(ind + "</layout>\n").toString();
  }

  /** Reads the attributes, then the parts up to &lt;/layout&gt;; the layout type must be known. */
  @Override
  public void parseXML(String firstLine, BufferedReader br) throws IMException {
    String s = firstLine.trim();
    if (!s.startsWith("<layout")) throw new IMException("Invalid first line of a layout: \"" + s + "\"");
    // 7 is the length of "<layout".
    s = s.substring(7).trim();
    while (!s.startsWith(">") && !s.startsWith("/>")) s = parseAttribute(s, properties, VALIDPROPS);
    // The type is checked before any part is read, so parts can use getRoot().getLayoutType()
    // while parsing.
    if (!LAYOUTTYPES.contains(getLayoutType())) throw new IMException("Invalid layout type: " + getLayoutType());
    // "<layout .../>" holds no parts.
    if (s.startsWith("/>")) return;
    try {
      // "</layout>" must stand alone on its line. Lines that start no part are skipped, and a part
      // reads its own further lines from br.
      String line = readLine(br).trim();
      while (!line.equals("</layout>")) {
        LayoutPart lp = getPart(line, this);
        if (lp != null) {
          children.add(lp);
          lp.parseXML(line, br);
        }
        line = readLine(br).trim();
      }
    } catch (IOException e) {
      throw new IMException("Unterminated layout: " + e.getMessage());
    }
  }

  /** The whole layout. */
  public String getHtml(String ind, String mode, LayoutDataSource lds) {
    return getHtml(ind, mode, lds, "");
  }

  @Override
  public String getHtml(String ind, String mode, LayoutDataSource lds, String trStyle) {
    StringBuffer sb = new StringBuffer();
    if ("xml editing".equals(mode)) sb.append(getEditorPart(ind, lds.getSession(), trStyle));
    // Hidden parts, such as a ConditionalAreaGroup whose condition fails, are left out.
    for (LayoutPart lp : children)
      if (lp.isVisible(mode, lds)) sb.append(lp.getHtml(ind, mode, lds, trStyle));
    return sb.toString();
  }

  @Override
  protected boolean isVisible(String mode, LayoutDataSource lds) {
    return true;
  }

  @Override
  protected boolean isTablelessMode(String mode, LayoutDataSource lds) {
    // The root never renders tableless, even in print-friendly mode.
    return false;
  }

  @Override
  public String getPropertiesForm(String ind, IMSession session) {
    return getPropertiesForm(ind, session, VALIDPROPS, Arrays.asList("type"), null);
  }

  @Override
  public List<LayoutPart> getChildren() {
    return children;
  }

  /** Adds a new part after the part afterID (first without it). */
  @Override
  public void addChild(String tag, String afterID, IMRequest request) throws IMException {
    LayoutPart lp = getPart(tag, this);
    if (lp == null) throw new IMException("Unknown part: " + tag);
    LayoutPart after = getDescendant(afterID);
    // afterID may name any part of the tree, but only a direct child counts. Otherwise, or with no
    // afterID, the new part goes first.
    children.add(children.contains(after) ? children.indexOf(after) + 1 : 0, lp);
  }

  @Override
  public void removeChild(String id) throws IMException {
    // Only direct children are removed, and a nested, unknown or null ID throws.
    if (!children.remove(getDescendant(id))) throw new IMException("The layout holds no part " + id);
  }

  @Override
  public void fwdChild(String id) throws IMException {
    move(id, 1);
  }

  @Override
  public void bckChild(String id) throws IMException {
    move(id, -1);
  }

  private void move(String id, int by) throws IMException {
    LayoutPart lp = getDescendant(id);
    int i = children.indexOf(lp);
    if (i < 0) throw new IMException("The layout holds no part " + id);
    // At either end nothing moves and no error is raised. Example: moving A in [A, B, C] by 1
    // removes A to give [B, C], then adds it at 1 to give [B, A, C].
    if (i + by >= 0 && i + by < children.size()) children.add(i + by, children.remove(i));
  }

  @Override
  public LayoutPart clone(LayoutPart newParent) {
    throw new RuntimeException("A layout root cannot be copied");
  }
}
