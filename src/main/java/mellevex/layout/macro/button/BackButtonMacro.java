package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Back": submits the layout form with the operation Back, which goes back to the page the form
 * was opened from (cBack). Shown in every mode but printfriendly.
 */
public class BackButtonMacro extends ButtonMacro {

  public BackButtonMacro(LayoutPart parent) {
    super(parent);
  }

  /**
   * Any mode other than printfriendly shows the button, null included. Printfriendly gets an empty
   * string, so the printed page carries no link.
   */
  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    return !"printfriendly".equals(mode) ? getSubmitButton(indent, lds, "Back", "Back") : "";
  }
}
