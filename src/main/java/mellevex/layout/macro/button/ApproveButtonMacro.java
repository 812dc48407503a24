package mellevex.layout.macro.button;

import mellevex.dicom.ReportDicomFile;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * "Approve" for the current interpretation of a report layout (the "addendum" row): submits the
 * layout form with the operation Approve and, in cField, the form input name of the
 * interpretation's status. Shown (not in print-friendly mode) while the interpretation is not
 * approved yet (a status below APPROVED), to users with the approve right (see mayApprove).
 */
public class ApproveButtonMacro extends ButtonMacro {

  static final FieldPointer STATID = new FieldPointer(SRCADDENDUM, "statid");
  static final FieldPointer TYPEID = new FieldPointer(SRCADDENDUM, "typeid");
  /** the status number of APPROVED (see ReportDicomFile.convertStatusId) */
  static final int APPROVED = 80;

  public ApproveButtonMacro(LayoutPart parent) {
    super(parent);
  }

  /** Report layouts only. */
  @Override
  public void check() throws IMException {
    checkReportLayout();
  }

  /** The approve right: the report right R and the session flag bApproveRight, as for Redictate. */
  static boolean mayApprove(IMSession is) {
    // Both are required; the flag must be exactly "true". A null session never may approve.
    return is != null && is.hasRight("R") && "true".equals(is.sessionVariables.getProperty("bApproveRight"));
  }

  /** The status number of the current interpretation, 0 for none or an unknown one. */
  static int getStatus(LayoutDataSource lds) {
    // Reads the row that the "addendum" repeat pointer points at.
    return ReportDicomFile.convertStatusId(lds.getValue(STATID));
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // && binds tighter than ||, so XML editing always shows the button and every other mode needs
    // all the other tests.
    boolean shown = "xml editing".equals(mode) || !"printfriendly".equals(mode)
      && mayApprove(lds.getSession()) && getStatus(lds) > 0 && getStatus(lds) < APPROVED;
    // The status input name of the current addendum row tells the submit which interpretation to
    // approve.
    return shown ? RecordButtonMacro.getFieldSubmitButton(indent, lds, "Approve", "Approve", lds.getFormInputName(STATID))
      : "";
  }
}
