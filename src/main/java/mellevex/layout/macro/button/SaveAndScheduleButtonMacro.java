package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Save and Schedule": submits the layout form with the operation SaveAndSchedule, which saves
 * the order, then opens its scheduling. Shown as the Save button, for users who may also schedule
 * orders (s).
 */
public class SaveAndScheduleButtonMacro extends SaveButtonMacro {

  public SaveAndScheduleButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected String getOperation() {
    return "SaveAndSchedule";
  }

  @Override
  protected String getLabel() {
    return "Save and Schedule";
  }

  /** Also needs the right s (schedule orders). */
  @Override
  protected boolean isShown(String mode, LayoutDataSource lds) {
    // Both must hold: the base rule (editor, or editonly with mayEdit) and, outside the editor,
    // the right s.
    return super.isShown(mode, lds) && ("xml editing".equals(mode) || lds.getSession().hasRight("s"));
  }
}
