package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Upload": a file input (cUploadFile), the kind of the file (cUploadType, e.g. Waiver Form) and a
 * button that submits the layout form with the operation Upload, which attaches the file to the
 * record (the layout page stores the files of the scheduler orders). Shown as the Save button
 * (editonly mode, users who may edit the record).
 */
public class UploadButtonMacro extends ButtonMacro {

  public UploadButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // Same rule as SaveButtonMacro.isShown: the editor, or editonly with mayEdit.
    boolean shown = "xml editing".equals(mode)
      || "editonly".equals(mode) && SaveButtonMacro.mayEdit(lds.getSession(), getRoot().getLayoutType());
    if (!shown) return "";
    // A file input sends its content only in a form posted as multipart/form-data. saveForm needs
    // that encoding for Upload to receive the file.
    return indent + "<INPUT TYPE=file NAME=cUploadFile> Kind: <INPUT TYPE=text NAME=cUploadType SIZE=16 TITLE=\"e.g. Waiver Form\">\n"
      + getSubmitButton(indent, lds, "Upload", "Upload");
  }
}
