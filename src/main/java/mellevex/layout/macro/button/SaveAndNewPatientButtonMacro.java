package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Save and New Patient": submits the layout form with the operation SaveAndNewPatient, which
 * saves the record, then opens the form of a new scheduler patient. Shown as the Save button, for
 * users who may also create and edit patients (p).
 */
public class SaveAndNewPatientButtonMacro extends SaveButtonMacro {

  public SaveAndNewPatientButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected String getOperation() {
    return "SaveAndNewPatient";
  }

  @Override
  protected String getLabel() {
    return "Save and New Patient";
  }

  /** Also needs the right p (create and edit patients). */
  @Override
  protected boolean isShown(String mode, LayoutDataSource lds) {
    // Both must hold: the base rule (editor, or editonly with mayEdit) and, outside the editor,
    // the right p.
    return super.isShown(mode, lds) && ("xml editing".equals(mode) || lds.getSession().hasRight("p"));
  }
}
