package mellevex.types.string;

import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;

/**
 * DICOM person name (VR PN): components separated by '^'
 * (family, given, middle, prefix, suffix).
 */
public class IMTypePN extends IMType
{
  /** Chars with a meaning in a MySQL REGEXP. */
  private static final String RLIKE_SPECIALS = "\\^$.[]()|*+?{}";

  /** Name format used when the format key is not set in gui.conf. */
  private static final String DEFAULT_NAME_FORMAT = "%1, %2";

  /**
   * Escapes s to match literally in a MySQL REGEXP written inside an SQL '...' literal:
   * regexp specials get a backslash, then the text is SQL encoded.
   */
  public static String rlikeEncode(String s)
  {
    if (s == null) return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // The backslash is itself in the set, so a literal backslash is doubled.
      if (RLIKE_SPECIALS.indexOf(c) >= 0) sb.append('\\');
      sb.append(c);
    }
    // The regexp escaping must come first, because the SQL literal is unwrapped before the regexp
    // sees the text.
    return Helper.sqlEncode(sb.toString());
  }

  /**
   * The name in the format that gui.conf holds under formatKey (default DEFAULT_NAME_FORMAT):
   * %1 .. %5 stand for the name's components; blanks and commas left at either end by
   * empty components are dropped. Null gives "".
   */
  public String displayNameByFormat(String name, String formatKey)
  {
    if (name == null) return "";
    // The -1 limit keeps empty trailing components, so "A^^" has three.
    String[] comp = name.split("\\^", -1);
    String res = IMEnv.getConfigProperty(IMEnv.GUI_CONF, formatKey, DEFAULT_NAME_FORMAT);
    for (int i = 1; i <= 5; i++)
      res = Helper.replace(res, "%" + i, i <= comp.length ? comp[i - 1].trim() : "");
    // Whitespace runs shrink to one blank, and blanks and commas are cut at both ends, so "X, "
    // becomes "X".
    return res.replaceAll("\\s+", " ").replaceAll("^[ ,]+|[ ,]+$", "");
  }
}
