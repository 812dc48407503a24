package mellevex.types.enumeration;

import mellevex.types.IMType;

/**
 * The normality of a finding. The values are ordered by weight: ABNORMAL (1) before NORMAL (2)
 * before UNKNOWN (3), so the study's normality is the lowest of its reports'.
 */
public class IMTypeni extends IMType {

  static final String[] VALUES = { "ABNORMAL", "NORMAL", "UNKNOWN" };

  /** The number of a normality, given as its name or its number; anything else is UNKNOWN. */
  public static int getNumeric(String value) {
    for (int i = 0; i < VALUES.length; i++) {
      // A name matches in any case, and "1" to "3" match by position.
      if (VALUES[i].equalsIgnoreCase(value) || String.valueOf(i + 1).equals(value)) return i + 1;
    }
    // Null or any unknown value counts as UNKNOWN (3), so the result is always 1 to 3.
    return VALUES.length;
  }

  /** The weightier of two normalities. */
  public static String getMinNormalityStatus(String a, String b) {
    // On a tie a is returned, e.g. "normal" and "2" give "normal".
    return getNumeric(a) <= getNumeric(b) ? a : b;
  }

  public String[] enumValues() {
    // The stored values are the numbers. displayText turns them into names.
    return new String[] { "1", "2", "3" };
  }

  public String displayText(String value) {
    return VALUES[getNumeric(value) - 1];
  }
}
