package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * A yes/no indicator: edited as a checkbox (see CheckBoxInputMacro); shown as the field's name
 * in red while it is "yes", and as nothing otherwise.
 */
public class IndicatorInputMacro extends CheckBoxInputMacro {

  public IndicatorInputMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected String getText(String val, LayoutDataSource lds) {
    // Any value but yes, null included, shows a blank. The text is the field's UI name, not its
    // value.
    return YES.equals(val) ? "<font color=red>" + Helper.htmlEncode(getFieldName()) + "</font>" : "&nbsp;";
  }
}
