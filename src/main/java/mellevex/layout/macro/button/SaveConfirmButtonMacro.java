package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

/**
 * "Save" after the user confirms it in a dialog: submits the layout form with the operation Save.
 * Shown as the Save button.
 */
public class SaveConfirmButtonMacro extends SaveButtonMacro {

  public SaveConfirmButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    if (!isShown(mode, lds)) return "";
    // Cancelling the confirm dialog submits nothing. The status-bar text stays Save whatever
    // getLabel returns.
    return indent + "<A HREF=\"javascript:if (confirm('Save the changes?')) doSubmit(self.document.saveForm,'"
      + getOperation() + "');\" onMouseOver=\"window.status='Save'; return true\">"
      + Button.getJsButton(lds.getSession(), getLabel(), "") + "</a>\n";
  }
}
