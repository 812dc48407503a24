package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Button;

/**
 * Base of the button macros: a button that submits the layout form (saveForm) with an operation.
 */
public abstract class ButtonMacro extends Macro {

  public ButtonMacro(LayoutPart parent) {
    super(parent);
  }

  /** Checks nothing: a macro with properties of its own checks them. */
  @Override
  public void checkProperties() throws IMException {
  }

  /**
   * The image button name, linked to doSubmit(self.document.saveForm,'op').
   */
  protected String getSubmitButton(String indent, LayoutDataSource lds, String op, String name) {
    // op and name sit in a single-quoted JavaScript string inside a double-quoted attribute, so
    // neither may hold a quote. Every caller shown passes fixed words.
    return indent + "<A HREF=\"javascript:doSubmit(self.document.saveForm,'" + op + "');\" "
      + "onMouseOver=\"window.status='" + name + "'; return true\">"
      + Button.getJsButton(lds.getSession(), name, "") + "</a>\n";
  }

  /** Buttons edit no field. */
  @Override
  public void checkMandatory(Validator validator) {
  }
}
