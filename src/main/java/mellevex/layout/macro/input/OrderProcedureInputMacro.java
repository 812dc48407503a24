package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;

/**
 * The procedure of an order: a foreign ID (see ForeignIDInputMacro) among the procedures of the
 * devices (the table TYPEDEVPROC, first of the display tables). Choosing one refreshes the form,
 * so what depends on the procedure is worked out again.
 */
public class OrderProcedureInputMacro extends ForeignIDInputMacro {

  public OrderProcedureInputMacro(LayoutPart part) {
    super(part);
  }

  @Override
  public void checkProperties() throws IMException {
    super.checkProperties();
    // The first display table must be TYPEDEVPROC; other display tables may follow it.
    if (!TYPEDEVPROC.equals(m_lDispTableNames.get(0)))
      throw new IMException("The display table of " + getClass().getName() + (getID() == null ? "" : " " + getID())
        + " must be " + TYPEDEVPROC + "!");
    // This is set on every instance, so choosing a procedure always refreshes the form.
    m_bshouldRefresh = true;
  }
}
