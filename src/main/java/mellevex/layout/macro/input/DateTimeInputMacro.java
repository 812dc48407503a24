package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeTM;
import mellevex.util.Helper;

/**
 * Date and time entry for a field of a date type: a date box for a date (DA, stored YYYYMMDD), a
 * time box for a time (TM, HHMMSS), both for a date and time (DT and the composite date_time
 * fields, YYYYMMDD_HHMMSS). The boxes show the value as its type shows it; the form posts the
 * hidden input of the field, which the boxes fill in the stored form (see setDateTime).
 */
public class DateTimeInputMacro extends GenericDBInputMacro {

  public DateTimeInputMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    super.checkProperties();
    if (!(m_type instanceof IMTypeDA_TM))
      throw new IMException("The field " + m_field.m_sfieldID + " holds no date or time in " + getClass().getName() + desc() + "!");
  }

  @Override
  protected String getInput(String name, String val, LayoutDataSource lds) {
    String n = Helper.htmlEncode(name);
    // the type shows "YYYY-MM-DD", "HH:MM:SS" or both separated by a blank
    String shown = m_type.displayText(val);
    // The blank separates date and time. -1 means only one part is shown.
    int i = shown.indexOf(' ');
    // DA gives only a date box, TM only a time box, and any other IMTypeDA_TM both.
    boolean date = !(m_type instanceof IMTypeTM), time = !(m_type instanceof IMTypeDA);
    String d = date ? (i < 0 ? shown : shown.substring(0, i)) : "";
    // With both boxes, a shown value without a blank fills only the date box. For example,
    // "YYYY-MM-DD HH:MM:SS" splits at the blank into the two parts.
    String t = time ? (date ? (i < 0 ? "" : shown.substring(i + 1)) : shown) : "";
    // Both boxes call setDateTime with the field name. Their ids are that name plus _d and _t.
    String js = " onChange=\"setDateTime('" + n + "')\"";
    return "<INPUT type=hidden name=\"" + n + "\" value=\"" + Helper.htmlEncode(val) + "\">"
      + (date ? "<INPUT type=date id=\"" + n + "_d\" value=\"" + Helper.htmlEncode(d) + "\"" + js + ">" : "")
      + (time ? "<INPUT type=time step=1 id=\"" + n + "_t\" value=\"" + Helper.htmlEncode(t) + "\"" + js + ">" : "");
  }
}
