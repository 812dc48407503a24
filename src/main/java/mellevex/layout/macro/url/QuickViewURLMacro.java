package mellevex.layout.macro.url;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;

/**
 * A link opening a quick view of the study in a popup window: its report layout "report" in
 * print-friendly mode. The study as for OpenURLMacro.
 */
public class QuickViewURLMacro extends ReportURLMacro {

  public QuickViewURLMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected String getURL(IMSession session, String study) {
    // The report URL already has a query, so the mode follows with "&"; getHtml HTML-encodes the
    // whole javascript link.
    return "javascript:jsPopup('" + super.getURL(session, study) + "&cMode=printfriendly','imw_quickview',true,true)";
  }

  @Override
  protected String getText() {
    return "Quick View";
  }
}
