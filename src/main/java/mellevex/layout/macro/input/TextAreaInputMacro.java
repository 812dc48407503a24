/*
 * Builds the form's multi-line text box for the field and the field's display text;
 * checkProperties reads and checks the box size once, and getInput needs it to have run first,
 * since it writes m_rows and m_cols straight into the tag.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * Multi-line text for the field; "rows" and "cols" (numbers, default 4 and 60) size the box.
 * The text is shown with its line breaks.
 */
public class TextAreaInputMacro extends GenericDBInputMacro {

  protected String m_rows;
  protected String m_cols;

  public TextAreaInputMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    super.checkProperties();
    m_rows = getProperty("rows", "4");
    m_cols = getProperty("cols", "60");
    // Only a positive whole number without a leading zero passes, e.g. "12" but not "0" or "04",
    // so both can go into the tag unquoted.
    if (!m_rows.matches("[1-9][0-9]*") || !m_cols.matches("[1-9][0-9]*"))
      throw new IMException("The properties rows and cols must be numbers in " + getClass().getName() + desc() + "!");
  }

  @Override
  protected String getInput(String name, String val, LayoutDataSource lds) {
    String n = Helper.htmlEncode(name);
    return "<TEXTAREA name=\"" + n + "\" id=\"" + n + "\" rows=" + m_rows + " cols=" + m_cols + ">"
      + Helper.htmlEncode(val) + "</TEXTAREA>";
  }

  @Override
  protected String getText(String val, LayoutDataSource lds) {
    return Helper.htmlEncode(val, false, true);
  }
}
