package mellevex.types.enumeration;

import java.util.List;

import mellevex.types.IMType;

/**
 * The BI-RADS category of a study (0-6), "-" when none is known.
 */
public class IMTypeBRDS extends IMType {

  /**
   * The study's category from its reports' categories, which come in order of precedence: the
   * first one that is set.
   */
  public static String cummulate(List<String> values) {
    for (String v : values) {
      // Null, empty and "-" entries are skipped, so an empty or all-unset list gives "-".
      if (v != null && v.length() > 0 && !"-".equals(v)) return v;
    }
    return "-";
  }
}
