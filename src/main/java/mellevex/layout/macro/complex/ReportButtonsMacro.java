package mellevex.layout.macro.complex;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of a report form together (report layouts only): Save, Approve, Unfinal, Dictation,
 * Redictate, Remove Addendum, Print and Cancel, each shown where its own rights and state allow.
 */
public class ReportButtonsMacro extends Macro {

  /**
   * The buttons appear on the page in this order. Each one still hides itself where its own rule
   * says so.
   */
  static final String[] SUBTYPES = { SAVE, APPROVE, UNFINAL, DICTATION, REDICTATION, DELETEADDENDUM, PRINT, CANCEL };

  private final List<Macro> m_buttons = new ArrayList<Macro>();

  public ReportButtonsMacro(LayoutPart parent) {
    super(parent);
  }

  /** Makes the buttons. */
  @Override
  public void checkProperties() throws IMException {
    // Clearing first keeps a repeated check from adding every button twice.
    m_buttons.clear();
    // Each button is built from a one-tag macro text, with this macro as its parent.
    for (String st : SUBTYPES) Macro.getMacro("<macro type=" + BUTTON + " subtype=" + st + "/>", m_buttons, this);
  }

  @Override
  public void check() throws IMException {
    checkReportLayout();
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    StringBuffer sb = new StringBuffer();
    // A hidden button returns an empty string and adds nothing.
    for (Macro m : m_buttons) sb.append(m.getMacroHtml(indent, mode, lds, trStyle));
    return sb.toString();
  }
}
