package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Cancel": submits the layout form with the operation Cancel, which leaves the form without
 * saving it. Shown in editonly mode (and in the editor).
 */
public class CancelButtonMacro extends ButtonMacro {

  public CancelButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // Only editonly and the editor's "xml editing" show it. Every other mode, null included, gets
    // an empty string.
    return "editonly".equals(mode) || "xml editing".equals(mode) ? getSubmitButton(indent, lds, "Cancel", "Cancel") : "";
  }
}
