package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Remove Addendum" for the current interpretation of a report layout: submits the layout form
 * with the operation RemoveAddendum and, in cField, the form input name of the interpretation's
 * status. Shown (not in print-friendly mode) for an addendum (type ADDENDUM) not approved yet, to
 * users with the report right R.
 */
public class RemoveAddendumButtonMacro extends ApproveButtonMacro {

  public RemoveAddendumButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // The editor always shows it. Otherwise it needs all of: not printfriendly, right R, type
    // ADDENDUM, and a status below APPROVED.
    boolean shown = "xml editing".equals(mode) || !"printfriendly".equals(mode) && lds.getSession().hasRight("R")
      && "ADDENDUM".equals(lds.getValue(TYPEID)) && getStatus(lds) < APPROVED;
    // The status input name goes as the field argument, sent in cField with the operation.
    return shown ? RecordButtonMacro.getFieldSubmitButton(indent, lds, "RemoveAddendum", "Remove Addendum",
                                                          lds.getFormInputName(STATID)) : "";
  }
}
