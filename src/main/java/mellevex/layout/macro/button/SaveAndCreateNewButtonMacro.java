package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/**
 * "Save and New": submits the layout form with the operation SaveAndCreateNew, which saves the
 * record, then opens an empty form of the same kind. Shown as the Save button.
 */
public class SaveAndCreateNewButtonMacro extends SaveButtonMacro {

  public SaveAndCreateNewButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected String getOperation() {
    // Only the operation and label differ. Modes and rights stay those of SaveButtonMacro.
    return "SaveAndCreateNew";
  }

  @Override
  protected String getLabel() {
    return "Save and New";
  }
}
