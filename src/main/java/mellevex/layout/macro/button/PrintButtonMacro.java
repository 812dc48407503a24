package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Print": submits the layout form with the operation Print, which shows the form in print-
 * friendly mode. Shown in every mode but printfriendly.
 */
public class PrintButtonMacro extends ButtonMacro {

  public PrintButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    return !"printfriendly".equals(mode) ? getSubmitButton(indent, lds, "Print", "Print") : "";
  }
}
