package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * A checkbox for a yes/no field: checked when the value is "yes". The form posts the hidden
 * input of the field, which a click on the box sets to "yes" or "no"; a box left alone keeps the
 * stored value.
 */
public class CheckBoxInputMacro extends GenericDBInputMacro {

  protected static final String YES = "yes";
  protected static final String NO = "no";

  public CheckBoxInputMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected String getInput(String name, String val, LayoutDataSource lds) {
    String n = Helper.htmlEncode(name);
    // The hidden input must come directly before the checkbox, since previousSibling is what the
    // click sets. Any value but yes shows unchecked.
    return "<INPUT type=hidden name=\"" + n + "\" value=\"" + Helper.htmlEncode(val) + "\">"
      + "<INPUT type=checkbox id=\"" + n + "\"" + (YES.equals(val) ? " CHECKED" : "")
      + " onClick=\"this.previousSibling.value=this.checked?'" + YES + "':'" + NO + "'\">";
  }
}
