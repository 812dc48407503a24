package mellevex.layout.macro.label;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * Base of the read-only label macros.
 */
public abstract class LabelMacro extends Macro {

  public LabelMacro(LayoutPart parent) {
    super(parent);
  }

  /** Labels edit no field. */
  @Override
  public void checkMandatory(Validator validator) {
  }
}
