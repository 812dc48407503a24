package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * Base of the read-only label macros.
 */
public abstract class LabelMacro extends Macro {

  public LabelMacro(LayoutPart parent) {
    super(parent);
  }

  /** Checks nothing: a macro with properties of its own checks them. */
  @Override
  public void checkProperties() throws IMException {
  }

  /**
   * A field of the study: in the layouts with the source "study" (report, notify) that of the
   * source, in the others (database layouts) that of the record.
   */
  protected FieldPointer getStudyField(String colid) throws IMException {
    // The layout type decides: with SRCSTUDY among its valid sources, colid INST becomes SRCSTUDY
    // + "_INST"; otherwise plain INST of the record.
    boolean src = VALIDSOURCES.get(getRoot().getLayoutType()).contains(SRCSTUDY);
    return new FieldPointer(this, (src ? SRCSTUDY + "_" : "") + colid);
  }

  /** Labels edit no field. */
  @Override
  public void checkMandatory(Validator validator) {
  }
}
