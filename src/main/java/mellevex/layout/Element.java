/*
 * Keeps an element's content as an ordered list of text pieces and parsed macros. setMacro builds
 * the list, and getContent turns it back into tag text, which generateXML, the properties form and
 * clone all reuse. parseXML gathers the lines up to the closing tag and hands them to setMacro.
 * check and init then run on each macro, leaving any failure on the macro for rendering rather
 * than throwing it, and the editor's add, remove and move operations are all refused.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.MacroError;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A leaf of a layout: HTML text with embedded &lt;macro .../&gt; tags, written
 * &lt;element id="..."&gt;text&lt;/element&gt; (the text may span lines). The macros are its
 * children; a macro that fails shows its error in its place.
 */
public class Element extends LayoutPart {

  private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
  static {
    VALIDPROPS.put("id", "");
  }

  /** the text and the macros, in order */
  private final List<Object> m_pieces = new ArrayList<Object>();
  /**
   * Holds the same Macro objects as m_pieces, without the text; it is returned as the children, so
   * tree searches, init and check reach the macros.
   */
  private final List<LayoutPart> m_macros = new ArrayList<LayoutPart>();
  /** the tag text of each invalid macro, written back unchanged */
  private final Map<Macro, String> m_rawErrors = new HashMap<Macro, String>();

  public Element(LayoutPart parent) {
    super(parent, VALIDPROPS);
  }

  /** Sets the ID to prefID, or "prefID n" with the first n not used in the layout. */
  public void setPrefID(String prefID) throws IMException {
    // Example: when "header" and "header 2" are in use anywhere under the root, the ID becomes
    // "header 3".
    String id = prefID;
    for (int n = 2; isIDinUse(id, true); n++) id = prefID + " " + n;
    setID(id);
  }

  /** Sets the content: text with macro tags. */
  public void setMacro(String content) {
    m_pieces.clear();
    m_macros.clear();
    m_rawErrors.clear();
    String rest = content;
    int i;
    while ((i = rest.indexOf("<macro")) >= 0) {
      if (i > 0) m_pieces.add(rest.substring(0, i));
      String frag = rest.substring(i);
      List<Macro> l = new ArrayList<Macro>();
      try {
        // getMacro parses the tag at the front of frag, adds the macro to l and returns the text
        // after it; only the first macro in l is kept.
        rest = Macro.getMacro(frag, l, this);
      } catch (IMException e) {
        l.add(new MacroError(this, "Invalid macro tag: " + e.getMessage()));
        rest = "";
      }
      Macro m = l.get(0);
      // The raw text is the part of frag that the parse used up. After an exception that is all of
      // frag, so the whole remaining content is written back unchanged and nothing after a bad tag
      // is parsed.
      if (m instanceof MacroError) m_rawErrors.put(m, frag.substring(0, frag.length() - rest.length()));
      m_pieces.add(m);
      m_macros.add(m);
    }
    if (rest.length() > 0) m_pieces.add(rest);
  }

  private String getContent() {
    StringBuffer sb = new StringBuffer();
    for (Object o : m_pieces) {
      // Invalid macros are written back from their raw text; valid ones are regenerated by their
      // generateXML, so formatting inside a valid tag is not kept.
      if (m_rawErrors.containsKey(o)) sb.append(m_rawErrors.get(o));
      else sb.append(o instanceof Macro ? ((Macro) o).generateXML("") : (String) o);
    }
    return sb.toString();
  }

  /** "content" sets the text with its macros. */
  @Override
  public void setProperty(String key, String value) {
    if ("content".equals(key)) setMacro(value == null ? "" : value);
    else super.setProperty(key, value);
  }

  @Override
  public void check() throws IMException {
    // A failing macro keeps its message in m_serror and does not stop the other macros or the
    // element's own checks; a macro that passes has its old error cleared.
    for (LayoutPart m : m_macros) {
      try {
        m.checkProperties();
        m.check();
        m.m_serror = null;
      } catch (IMException e) {
        m.m_serror = e.getMessage();
      }
    }
    checkProperties();
    String id = getID();
    // Any other part of the layout with the same ID makes this one a duplicate; the ID is removed
    // from this element before throwing, so the other part is left as its only holder.
    if (getRoot().getDescendant(id, this) != null) {
      setID(null);
      throw new IMException("Duplicate ID: \"" + id + "\"!");
    }
  }

  @Override
  public void init() throws IMException {
    for (LayoutPart m : m_macros) {
      try {
        m.init();
      } catch (IMException e) {
        m.m_serror = e.getMessage();
      }
    }
  }

  @Override
  public void checkErrorMessages() throws IMException {
  }

  @Override
  public String generateXML(String ind) {
    return ind + "<element" + props2attribs(properties) + ">" + getContent() + "</element>\n";
  }

  @Override
  public void parseXML(String firstLine, BufferedReader br) throws IMException {
    String s = firstLine.trim();
    if (!s.startsWith("<element")) throw new IMException("Invalid inputline for an Element: \"" + s + "\"");
    s = s.substring(8).trim();
    while (!s.startsWith(">") && !s.startsWith("/>")) s = parseAttribute(s, properties, VALIDPROPS);
    if (s.startsWith("/>")) return;
    StringBuffer content = new StringBuffer(s.substring(1));
    try {
      while (content.indexOf("</element>") < 0) content.append("\n").append(readLine(br));
    } catch (IOException e) {
      throw new IMException("Unterminated element " + getID());
    }
    setMacro(content.substring(0, content.indexOf("</element>")));
  }

  /** The text and the macros; in the editor with the part's header, each macro previewed. */
  @Override
  public String getHtml(String ind, String mode, LayoutDataSource lds, String trStyle) {
    boolean editing = "xml editing".equals(mode);
    StringBuffer sb = new StringBuffer();
    if (editing) sb.append("<div style=\"border: 1px dashed " + getXMLBorderColor() + ";\">\n")
      .append(getEditorPart(ind, lds.getSession(), trStyle)).append("<br>\n");
    for (Object o : m_pieces) {
      if (!(o instanceof Macro)) {
        sb.append((String) o);
        continue;
      }
      Macro m = (Macro) o;
      try {
        if (!(m instanceof MacroError) && m.m_serror != null)
          sb.append("<font color=red>" + Helper.htmlEncode(m.m_serror) + "</font>");
        else sb.append(m.getMacroHtml(ind, mode, lds, editing ? "" : trStyle));
      } catch (RuntimeException e) {
        // A runtime failure while rendering shows the macro's XML in the editor, or the exception
        // message otherwise.
        sb.append("<font color=red>" + Helper.htmlEncode(editing ? m.generateXML("") : e.getMessage()) + "</font>");
      }
    }
    if (editing) sb.append("\n</div>");
    return sb.append("\n").toString();
  }

  @Override
  protected boolean isVisible(String mode, LayoutDataSource lds) {
    return true;
  }

  @Override
  public String getPropertiesForm(String ind, IMSession session) {
    return getPropertiesForm(ind, session, VALIDPROPS, Arrays.asList("id"), null)
      + ind + "Content:<br><textarea name=\"rty_content\" rows=6 cols=80>" + Helper.htmlEncode(getContent())
      + "</textarea>\n";
  }

  @Override
  public List<LayoutPart> getChildren() {
    return m_macros;
  }

  @Override
  public void addChild(String tag, String afterID, IMRequest request) throws IMException {
    throw new IMException("An element holds no parts; edit its content instead.");
  }

  @Override
  public void removeChild(String id) throws IMException {
    addChild(id, null, null);
  }

  @Override
  public void fwdChild(String id) throws IMException {
    addChild(id, null, null);
  }

  @Override
  public void bckChild(String id) throws IMException {
    addChild(id, null, null);
  }

  @Override
  public LayoutPart clone(LayoutPart parent) {
    Element e = new Element(parent);
    e.properties.putAll(properties);
    e.setMacro(getContent());
    try {
      // The original still holds its ID, so when the parent is in the same layout a copy of
      // "header" becomes "header 2"; a part without ID starts from "element".
      e.setPrefID(getID() == null ? "element" : getID());
    } catch (IMException ex) {
      throw new RuntimeException(Helper.toString(ex));
    }
    return e;
  }
}
