package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Save and New Order": submits the layout form with the operation SaveAndCreateOrder, which
 * saves the record, then opens the form of a new scheduler order. Shown as the Save button, for
 * users who may also create and edit orders (o).
 */
public class SaveAndCreateOrderButtonMacro extends SaveButtonMacro {

  public SaveAndCreateOrderButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected String getOperation() {
    return "SaveAndCreateOrder";
  }

  @Override
  protected String getLabel() {
    return "Save and New Order";
  }

  /** Also needs the right o (create and edit orders). */
  @Override
  protected boolean isShown(String mode, LayoutDataSource lds) {
    // Both must hold: the base rule (editor, or editonly with mayEdit) and, outside the editor,
    // the right o.
    return super.isShown(mode, lds) && ("xml editing".equals(mode) || lds.getSession().hasRight("o"));
  }
}
