package mellevex.layout.macro.input;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Notes on a record: the notes written so far are shown and kept, and the text typed into the
 * box is added as a new line "[date time user] text". The form posts the hidden input of the
 * field, which holds the old notes and the new one.
 */
public class NoteInputMacro extends TextAreaInputMacro {

  public NoteInputMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected String getInput(String name, String val, LayoutDataSource lds) {
    String n = Helper.htmlEncode(name);
    String old = val == null ? "" : val;
    IMSession s = lds.getSession();
    // The stamp is made when the form is drawn, not when it is posted, so it carries the time the
    // page was opened.
    String stamp = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())
      + (s == null || s.regID == null ? "" : " " + s.regID) + "] ";
    // The TEXTAREA has no name and is not posted itself. Only the hidden input is posted, and
    // addNote is given its name on each input.
    return (old.length() == 0 ? "" : getText(old, lds) + "<BR>")
      + "<INPUT type=hidden name=\"" + n + "\" value=\"" + Helper.htmlEncode(old) + "\">"
      + "<TEXTAREA id=\"" + n + "\" rows=" + m_rows + " cols=" + m_cols
      + " data-notes=\"" + Helper.htmlEncode(old) + "\" data-stamp=\"" + Helper.htmlEncode(stamp) + "\""
      + " onInput=\"addNote(this, '" + n + "')\"></TEXTAREA>";
  }
}
