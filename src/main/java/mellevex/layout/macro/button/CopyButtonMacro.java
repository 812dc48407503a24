package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Copy": submits the layout form with the operation Copy, which copies the study. Shown in every
 * mode but printfriendly to users with the copy right (C).
 */
public class CopyButtonMacro extends ButtonMacro {

  public CopyButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // The editor ("xml editing") skips the right check, so a layout author always sees the button.
    boolean shown = !"printfriendly".equals(mode) && ("xml editing".equals(mode) || lds.getSession().hasRight("C"));
    return shown ? getSubmitButton(indent, lds, "Copy", "Copy") : "";
  }
}
