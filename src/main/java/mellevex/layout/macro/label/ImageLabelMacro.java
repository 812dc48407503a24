/*
 * Renders an image tag for the "src" property; checkProperties only requires the property, and
 * getHtml HTML-encodes the URL so a quote in it cannot end the attribute.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * Shows the image at the URL "src" (a logo, for example "/cases/art/logo.gif").
 */
public class ImageLabelMacro extends LabelMacro {

  public ImageLabelMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    getRequiredProperty("src", "ImageLabelMacro");
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // The empty alt marks the image as decorative for screen readers.
    return "<IMG src=\"" + Helper.htmlEncode(getProperty("src")) + "\" border=0 alt=\"\">";
  }
}
