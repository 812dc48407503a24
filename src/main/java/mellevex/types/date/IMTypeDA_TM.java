package mellevex.types.date;

import mellevex.types.IMType;

/**
 * A date and time "YYYYMMDD_HHMMSS" (VR DT, and composite date_time fields), shown as
 * "YYYY-MM-DD HH:MM:SS".
 */
public class IMTypeDA_TM extends IMType {

  public String displayText(String value) {
    if (value == null) return "";
    // A value without an underscore is returned unchanged. It is not read as a bare date.
    int p = value.indexOf('_');
    if (p < 0) return value;
    // trim drops the joining blank when both halves are empty, so "_" gives "". "12345678_0930"
    // gives "1234-56-78 09:30".
    return (date(value.substring(0, p)) + " " + time(value.substring(p + 1))).trim();
  }

  /** A DICOM date YYYYMMDD as YYYY-MM-DD; anything else as it is. */
  static String date(String da) {
    if (!da.matches("\\d{8}")) return da;
    return da.substring(0, 4) + "-" + da.substring(4, 6) + "-" + da.substring(6);
  }

  /** A DICOM time HHMM[SS[.FFFFFF]] as HH:MM[:SS]; anything else as it is. */
  static String time(String tm) {
    // Fraction digits are dropped: "123045.5" gives "12:30:45", and "0930" gives "09:30".
    if (!tm.matches("\\d{4}(\\d\\d(\\.\\d*)?)?")) return tm;
    return tm.substring(0, 2) + ":" + tm.substring(2, 4) + (tm.length() >= 6 ? ":" + tm.substring(4, 6) : "");
  }
}
