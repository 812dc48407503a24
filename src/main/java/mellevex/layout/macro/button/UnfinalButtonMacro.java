package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Unfinal" for the current interpretation of a report layout: submits the layout form with the
 * operation Unfinal (back to an editable, not approved interpretation) and, in cField, the form
 * input name of the interpretation's status. Shown (not in print-friendly mode) for an APPROVED or
 * FINAL interpretation, to users with the approve right.
 */
public class UnfinalButtonMacro extends ApproveButtonMacro {

  public UnfinalButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // The editor always shows it. Otherwise it needs all three: not printfriendly, mayApprove, and
    // a status of APPROVED or above. The right R is not asked.
    boolean shown = "xml editing".equals(mode) || !"printfriendly".equals(mode)
      && mayApprove(lds.getSession()) && getStatus(lds) >= APPROVED;
    return shown ? RecordButtonMacro.getFieldSubmitButton(indent, lds, "Unfinal", "Unfinal", lds.getFormInputName(STATID))
      : "";
  }
}
