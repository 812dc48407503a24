package mellevex.types.date;

/**
 * A DICOM date (VR DA) YYYYMMDD, shown as YYYY-MM-DD.
 */
public class IMTypeDA extends IMTypeDA_TM {

  public String displayText(String value) {
    // date() shows a value that is not exactly eight digits unchanged.
    return value == null ? "" : date(value);
  }
}
