/*
 * Renders the time of each rendering, not a stored value; checkProperties refuses a pattern that
 * SimpleDateFormat rejects, so getHtml gets either a checked pattern or, with "format" unset,
 * DEFAULTFORMAT.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the current date and time in the SimpleDateFormat pattern "format", by default
 * YYYY-MM-DD HH:MM:SS.
 */
public class CurrentDTLabelMacro extends LabelMacro {

  static final String DEFAULTFORMAT = "yyyy-MM-dd HH:mm:ss";

  public CurrentDTLabelMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    DateTimeLabelMacro.checkFormat(getProperty("format"));
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // The text is HTML-encoded because a pattern may hold quoted literal text.
    return Helper.htmlEncode(new SimpleDateFormat(getProperty("format", DEFAULTFORMAT)).format(new Date()));
  }
}
