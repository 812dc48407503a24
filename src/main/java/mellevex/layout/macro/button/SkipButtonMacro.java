package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Skip": submits the layout form with the operation Skip, which goes on to the next record of
 * the list without saving. Shown in every mode but printfriendly.
 */
public class SkipButtonMacro extends ButtonMacro {

  public SkipButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // Any mode other than printfriendly shows the button, null included.
    return !"printfriendly".equals(mode) ? getSubmitButton(indent, lds, "Skip", "Skip") : "";
  }
}
