package mellevex.types.number;

import mellevex.types.IMType;

import java.math.BigDecimal;

/**
 * A number (VRs IS, DS, US, UL, SS, SL, FL, FD).
 */
public class IMTypeNumber extends IMType {

  /** The number without trailing zeros ("1.220" is "1.22"); a value that is no number as it is. */
  public String canonize(String value) {
    if (value == null) return "";
    try {
      // Surrounding blanks are dropped, and toPlainString avoids exponent form: "100" stays "100",
      // not "1E+2".
      return new BigDecimal(value.trim()).stripTrailingZeros().toPlainString();
    } catch (NumberFormatException e) {
      return value;
    }
  }
}
