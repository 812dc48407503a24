package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 * Helpers of the report pages.
 */
public class ReportToolbox {

  /** the request parameters that every report form passes on */
  static final String[] COMMON = { "cStudy", "cContext", "cBack" };

  /**
   * The hidden inputs common to the report forms: the study (cStudy), the request context
   * (cContext) and the page to go back to (cBack), as the current request has them.
   */
  public static String getCommonHidden(IMSession session, String indent) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < COMMON.length; i++) {
      String v = session.imRequest == null ? null : session.imRequest.getVal(COMMON[i]);
      if (v != null)
        sb.append(sb.length() > 0 ? "\n" : "").append(indent).append("<INPUT type=\"hidden\" name=\"")
          .append(COMMON[i]).append("\" value=\"").append(Helper.htmlEncode(v)).append("\">");
    }
    return sb.toString();
  }
}
