package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * "Dictation" in a report layout: submits the layout form with the operation Dictation, which
 * starts the dictation of the report. Shown (not in print-friendly mode) while the current
 * interpretation is not transcribed yet (none, or a status below TRANSCRIBED; a transcribed one is
 * redictated, see RedictationButtonMacro), to users with the report right R.
 */
public class DictationButtonMacro extends ApproveButtonMacro {

  /** the status number of TRANSCRIBED */
  static final int TRANSCRIBED = 60;

  public DictationButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // && binds tighter than ||, so the editor alone shows it. Any other mode needs all three: not
    // printfriendly, right R, and a status below 60, so 59 shows and 60 hides.
    boolean shown = "xml editing".equals(mode) || !"printfriendly".equals(mode) && lds.getSession().hasRight("R")
      && getStatus(lds) < TRANSCRIBED;
    return shown ? getSubmitButton(indent, lds, "Dictation", "Dictation") : "";
  }
}
