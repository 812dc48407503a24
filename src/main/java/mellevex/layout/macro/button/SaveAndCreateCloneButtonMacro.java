package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/**
 * "Save and Clone": submits the layout form with the operation SaveAndCreateClone, which saves
 * the record, then opens a new record filled with a copy of its values. Shown as the Save button.
 */
public class SaveAndCreateCloneButtonMacro extends SaveButtonMacro {

  public SaveAndCreateCloneButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected String getOperation() {
    // Only the operation differs from Save. Modes and rights stay those of
    // SaveButtonMacro.isShown.
    return "SaveAndCreateClone";
  }

  @Override
  protected String getLabel() {
    return "Save and Clone";
  }
}
