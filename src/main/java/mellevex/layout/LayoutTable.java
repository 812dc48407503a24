/*
 * Renders the visible children of this group as an HTML table, filling rows of colcount cells left
 * to right and padding the last row with empty cells. In "xml editing" mode the base AreaGroup
 * rendering is used instead. The colcount, styleClass and id properties drive parsing, XML output
 * and the properties form alike.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid, the tag &lt;reporttable colcount="n" styleClass="css"&gt;: its parts fill rows of n
 * cells of a table of that CSS class.
 */
public class LayoutTable extends AreaGroup {

  /**
   * Defaults of the accepted properties, shared by the constructor, parseXML and the properties
   * form.
   */
  private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
  private static final List<String> PROPSLIST = Arrays.asList("colcount", "styleClass", "id");
  static {
    VALIDPROPS.put("colcount", Long.valueOf(1));
    VALIDPROPS.put("styleClass", "");
    VALIDPROPS.put("id", "");
  }

  public LayoutTable(LayoutPart parent) {
    super(parent, VALIDPROPS);
  }

  @Override
  public void parseXML(String inputLine, BufferedReader br) throws IMException {
    parseXML(inputLine, br, "reporttable", VALIDPROPS);
  }

  @Override
  public String generateXML(String ind) {
    return generateXML(ind, "reporttable");
  }

  @Override
  public String getHtml(String ind, String mode, LayoutDataSource lds, String trStyle) {
    if ("xml editing".equals(mode)) return super.getHtml(ind, mode, lds, trStyle);
    int cols = 1;
    try {
      // A non-numeric value keeps 1, and zero or negative values are raised to 1, so the i % cols
      // below never divides by zero.
      cols = Math.max(1, Integer.parseInt(getProperty("colcount", "1").trim()));
    } catch (NumberFormatException e) {
      // one column
    }
    String css = getProperty("styleClass", "");
    StringBuffer sb = new StringBuffer(ind + "<table" + (css.length() > 0 ? " class=\"" + css + "\"" : "") + " width=\"100%\">\n");
    List<LayoutPart> parts = getVisibleChildren(mode, lds);
    // The loop runs past the last part until the row is full: with 5 parts and 2 columns, i runs 0
    // to 5, cell 5 gets "&nbsp;" and closes the third row. With no parts the table stays empty.
    for (int i = 0; i < parts.size() || i % cols != 0; i++) {
      if (i % cols == 0) sb.append(indent(ind) + "<tr>\n");
      sb.append(indent(indent(ind)) + "<td>" + (i < parts.size() ? parts.get(i).getHtml(indent(indent(ind)), mode, lds, trStyle) : "&nbsp;") + "</td>\n");
      if (i % cols == cols - 1) sb.append(indent(ind) + "</tr>\n");
    }
    return sb.append(ind + "</table>\n").toString();
  }

  @Override
  public String getPropertiesForm(String ind, IMSession session) {
    return getPropertiesForm(ind, session, VALIDPROPS, PROPSLIST, null);
  }
}
