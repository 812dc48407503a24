package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * JavaScript snippets for the pages.
 */
public class JSHelper
{
  /** JS string literal of s (null gives null). */
  static String literal(String s)
  {
    // protect escapes quotes, backslashes and line ends. "</" becomes "<\/" so a value cannot
    // close the script block; JavaScript reads \/ as /.
    return (s == null) ? "null" : "\"" + Helper.replace(Helper.protect(s), "</", "<\\/") + "\"";
  }

  /** The statement var name = "value"; for use inside a script block. */
  public static String getPureJSVarDef(String name, String value)
  {
    return "var " + name + " = " + literal(value) + ";";
  }

  /** Like getPureJSVarDef, in its own script block. */
  public static String getJSVarDef(String name, String value)
  {
    return "<SCRIPT language=\"JavaScript\">" + getPureJSVarDef(name, value) + "</SCRIPT>";
  }

  /** Image button with alt text and tooltip. */
  public static String getJsButton(IMSession sess, String name, String alt)
  {
    return getJsButton(sess, name, 0, 0, alt, alt);
  }

  /** Image button; width and height of 0 keep the image size. */
  public static String getJsButton(IMSession sess, String name, int width, int height,
    String alt, String title)
  {
    // alt and title are HTML-escaped for the attributes. Then the whole string is passed through
    // protect.
    String extra = (width > 0 ? " WIDTH=" + width : "") + (height > 0 ? " HEIGHT=" + height : "")
      + " ALT=\"" + Helper.htmlEncode(alt) + "\" TITLE=\"" + Helper.htmlEncode(title) + "\"";
    return Button.getJsButton(sess, name, Helper.protect(extra));
  }

  /** Image button in a link that runs jsAction. */
  public static String getJsButtonLink(IMSession sess, String jsAction, String name,
    int width, int height, String title)
  {
    // jsAction is inserted as is into a double-quoted attribute, so it must hold no double quote.
    return "<A HREF=\"javascript:" + jsAction + "\">"
      + getJsButton(sess, name, width, height, title, title) + "</A>";
  }
}
