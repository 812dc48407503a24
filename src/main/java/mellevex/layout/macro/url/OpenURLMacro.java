package mellevex.layout.macro.url;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;
import mellevex.util.IMKey;

/**
 * A link opening the study in the viewer (getpbs.jsp, with the study key of the session). The
 * study UID is the field "content", by default SYUI: in report and notify layouts that of the
 * source "study". No link without a study, nor in print-friendly mode.
 */
public class OpenURLMacro extends Macro {

  protected FieldPointer m_study;

  public OpenURLMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    // Where the layout type has the source "study", the default becomes SRCSTUDY + "_SYUI";
    // elsewhere the record's own SYUI.
    boolean src = VALIDSOURCES.get(getRoot().getLayoutType()).contains(SRCSTUDY);
    m_study = new FieldPointer(this, getProperty(DATALINK, (src ? SRCSTUDY + "_" : "") + "SYUI"));
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    String study = m_study == null ? null : lds.getValue(m_study);
    // No UID or print-friendly mode: nothing at all, not even the text.
    if (study == null || study.length() == 0 || "printfriendly".equals(mode)) return "";
    // The URL is HTML-encoded for the attribute; the text comes from getText as it is.
    return "<A HREF=\"" + Helper.htmlEncode(getURL(lds.getSession(), study)) + "\">" + getText() + "</A>";
  }

  /** The page of the link for the study. */
  protected String getURL(IMSession session, String study) {
    String s = Helper.URLEncode(study);
    // The encoded UID is both the value of cGr and part of the key's parameter name; the key comes
    // from the UID and the session ID.
    return "/cases/getpbs.jsp?cGr=" + s + "&cKey_" + s + "=" + Helper.URLEncode(IMKey.genStudyKey(study, session._sid));
  }

  /** The text of the link. */
  protected String getText() {
    return "Open";
  }
}
