package mellevex.layout.macro.url;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.util.Helper;

/**
 * A link to the report page of the study: the layout page showing the report layout "report"
 * for it. The study as for OpenURLMacro.
 */
public class ReportURLMacro extends OpenURLMacro {

  public ReportURLMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected String getURL(IMSession session, String study) {
    // Unlike OpenURLMacro this link carries no study key, so the session is not used.
    return "/cases/layout.jsp?cLayout=report&cStudy=" + Helper.URLEncode(study);
  }

  @Override
  protected String getText() {
    return "Report";
  }
}
