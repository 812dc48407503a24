package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * HTML buttons. The image buttons are drawn by the page scripts: getButton(name, extra)
 * and getInputButton(name, a, b), where name is the image key and extra is put into
 * the image tag.
 */
public class Button
{
  String m_href;
  String m_name;
  String m_label;
  boolean m_enabled;

  /**
   * @param href link target (may be "javascript:...")
   * @param name image key
   * @param label tooltip text
   * @param enabled false draws the disabled image "name.d" without a link
   */
  public Button(String href, String name, String label, boolean enabled)
  {
    m_href = href;
    m_name = name;
    m_label = label;
    m_enabled = enabled;
  }

  public String getPrintable()
  {
    // A disabled button gets no link around it.
    if (!m_enabled)
      return JSHelper.getJsButton(null, m_name + ".d", 0, 0, m_label, m_label);
    // href is HTML-encoded for the attribute, and a javascript: target is encoded the same way.
    return "<A HREF=\"" + Helper.htmlEncode(m_href) + "\">"
      + JSHelper.getJsButton(null, m_name, 0, 0, m_label, m_label) + "</A>";
  }

  /** Image button; extra (may be null) is already escaped for a JS string. */
  public static String getJsButton(IMSession sess, String name, String extra)
  {
    // name goes into the JS string as it is. extra must already be escaped by the caller.
    return "<script language=\"JavaScript\">getButton(\"" + name + "\", \""
      + (extra == null ? "" : extra) + "\")</script>";
  }

  /** Submit button drawn by the page script getInputButton. */
  public static String getJsInputButton(IMSession sess, String name, String a, String b)
  {
    // a and b pass through Helper.protect, but name is written as it is.
    return "<script language=\"JavaScript\">getInputButton(\"" + name + "\",\""
      + Helper.protect(a) + "\",\"" + Helper.protect(b) + "\")</script>";
  }

  /** Image /cases/art/&lt;name&gt;.gif. */
  public static String getJsImage(IMSession sess, String name, int width, int height, String alt)
  {
    return getJsImage2(sess, "/cases/art/" + name + ".gif", width, height, alt);
  }

  /** Image of the given URL. */
  public static String getJsImage2(IMSession sess, String src, int width, int height, String alt)
  {
    // Only alt is HTML-encoded. src and the sizes go into the tag as given.
    return "<IMG src=\"" + src + "\" width=" + width + " height=" + height
      + " border=0 alt=\"" + Helper.htmlEncode(alt) + "\">";
  }
}
