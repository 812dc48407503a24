package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * Stands in for an invalid macro tag: the layout is still built, and the form shows the error
 * where the macro would be.
 */
public class MacroError extends Macro {

  private final String m_message;

  public MacroError(LayoutPart parent, String message) {
    super(parent);
    m_message = message;
    // The error is recorded at construction, before any property check runs.
    m_serror = message;
  }

  /** Always fails, so the error stays recorded whatever properties are set. */
  @Override
  public void checkProperties() throws IMException {
    throw new IMException(m_message);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // The message is HTML-encoded and shown in every mode.
    return "<font color=red>" + Helper.htmlEncode(m_message) + "</font>";
  }
}
