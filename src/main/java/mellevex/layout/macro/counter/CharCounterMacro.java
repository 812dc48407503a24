package mellevex.layout.macro.counter;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;

/**
 * Counts the characters of the field named by "content": the stored value's, and in editonly
 * mode those typed into the field's input, as the user types (countText of /cases/inputs.js).
 */
public class CharCounterMacro extends Macro {

  protected FieldPointer m_field = null;

  public CharCounterMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    String content = getProperty(DATALINK);
    // An empty content counts as missing, like an absent one.
    if (content == null || content.length() == 0)
      throw new IMException("Required property \"" + DATALINK + "\" missing in " + getClass().getName()
        + (getID() == null ? "" : " " + getID()) + "!");
    m_field = new FieldPointer(this, content);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    String val = lds.getValue(m_field);
    // A field without a value counts 0.
    String html = "<SPAN class=counter>" + count(val == null ? "" : val) + "</SPAN>";
    // The live count is added only where the user can type: editonly mode and an editable field.
    // Otherwise the stored count is all that is shown.
    if (!"editonly".equals(mode) || !lds.isEditable(m_field)) return html;
    // isWordCounter prints as true or false, the second argument that countText receives.
    return html + "<SCRIPT language=\"JavaScript\">countText('" + Helper.htmlEncode(lds.getFormInputName(m_field))
      + "', " + isWordCounter() + ");</SCRIPT>";
  }

  /** The number of characters. */
  protected int count(String text) {
    // String length counts UTF-16 units, so a character outside the Basic Multilingual Plane
    // counts 2.
    return text.length();
  }

  /** Whether words are counted, not characters. */
  protected boolean isWordCounter() {
    return false;
  }
}
