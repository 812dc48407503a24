package mellevex.types.date;

/**
 * A DICOM time (VR TM) HHMMSS, shown as HH:MM:SS.
 */
public class IMTypeTM extends IMTypeDA_TM {

  public String displayText(String value) {
    // Four digits give HH:MM only. Any other text is shown unchanged.
    return value == null ? "" : time(value);
  }
}
