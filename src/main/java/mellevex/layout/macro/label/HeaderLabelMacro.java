/*
 * Renders a fixed heading from the "text" property; checkProperties only requires the property,
 * and getHtml HTML-encodes it so markup in the text shows as written.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * Shows the text "text" as a heading (style class LayoutHeading).
 */
public class HeaderLabelMacro extends LabelMacro {

  public HeaderLabelMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    // The call is made only for its check; the value is read again at rendering.
    getRequiredProperty("text", "HeaderLabelMacro");
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    return "<span class=\"LayoutHeading\">" + Helper.htmlEncode(getProperty("text")) + "</span>";
  }
}
