package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Upload": submits the layout form with the operation Upload, which uploads a file to the
 * record. Shown as the Save button (editonly mode, users who may edit the record).
 */
public class UploadButtonMacro extends ButtonMacro {

  public UploadButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    boolean shown = "xml editing".equals(mode)
      || "editonly".equals(mode) && SaveButtonMacro.mayEdit(lds.getSession(), getRoot().getLayoutType());
    return shown ? getSubmitButton(indent, lds, "Upload", "Upload") : "";
  }
}
