package mellevex.layout.macro.button;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Save": submits the layout form with the operation Save. Shown in editonly mode (and in the
 * editor) to users who may edit the records of the layout type (see mayEdit). The save-and-...
 * buttons extend it with their own operation and right.
 */
public class SaveButtonMacro extends ButtonMacro {

  public SaveButtonMacro(LayoutPart parent) {
    super(parent);
  }

  /**
   * Whether the user may edit records of the layout type: report layouts need the report or the
   * transcribe right (R, T), scheduler orders the right o, scheduler patients p, the other
   * scheduler layouts H, the rest the edit right E.
   */
  static boolean mayEdit(IMSession is, String layoutType) {
    // Without a session or a layout type nothing is editable, and no right is asked.
    if (is == null || layoutType == null) return false;
    // report is matched exactly. The scheduler types are matched by prefix.
    if ("report".equals(layoutType)) return is.hasRight("R") || is.hasRight("T");
    // The schOrder and schPatient tests must come before the general sch test, which would
    // otherwise give them H. For example, a type schOrderX needs o, while schX needs H.
    if (layoutType.startsWith("schOrder")) return is.hasRight("o");
    if (layoutType.startsWith("schPatient")) return is.hasRight("p");
    // Anything not starting with sch, null excluded above, needs the edit right E.
    return is.hasRight(layoutType.startsWith("sch") ? "H" : "E");
  }

  /** Whether the button is shown: in the editor always, else in editonly mode to editing users. */
  protected boolean isShown(String mode, LayoutDataSource lds) {
    return "xml editing".equals(mode)
      || "editonly".equals(mode) && mayEdit(lds.getSession(), getRoot().getLayoutType());
  }

  /** The operation submitted. */
  protected String getOperation() {
    return "Save";
  }

  /** The button (image) name. */
  protected String getLabel() {
    return "Save";
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // Subclasses change only getOperation, getLabel or isShown. This line combines them, so one
    // override changes only its own part.
    return isShown(mode, lds) ? getSubmitButton(indent, lds, getOperation(), getLabel()) : "";
  }
}
