package mellevex.types.enumeration;

import mellevex.types.IMType;

/**
 * The study status: a number, negative while the study is only ordered, rising as it is read and
 * reported. The values are listed in ascending order with their labels.
 */
public class IMTypest extends IMType {

  static final String[] VALUES = { "-80", "-50", "-20", "-5", "0", "20", "40", "50", "60", "80", "100" };
  static final String[] LABELS = { "Ordered", "Scheduled", "Arrived", "Acquired", "New", "Viewed",
                                   "Dictated", "Preliminary", "Transcribed", "Approved", "Final" };

  public String[] enumValues() {
    // This is a copy, so callers cannot change the shared table.
    return VALUES.clone();
  }

  /** The label of a status; an unknown status is shown as it is. */
  public String displayText(String value) {
    // VALUES and LABELS must stay the same length and aligned by index.
    for (int i = 0; i < VALUES.length; i++) {
      if (VALUES[i].equals(value)) return LABELS[i];
    }
    return super.displayText(value);
  }
}
