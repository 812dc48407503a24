package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypest;
import mellevex.util.Helper;

/**
 * A select of the statuses: the values of the field's type when it is an enumeration, else the
 * study statuses (IMTypest), each shown by its label.
 */
public class StatusInputMacro extends GenericDBInputMacro {

  protected IMType m_status;

  public StatusInputMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    super.checkProperties();
    // This is decided once, at check time: a field type without enumeration values falls back to
    // the study statuses.
    m_status = m_type.enumValues().length > 0 ? m_type : new IMTypest();
  }

  @Override
  protected String getInput(String name, String val, LayoutDataSource lds) {
    String[] values = m_status.enumValues();
    String[] labels = new String[values.length];
    // Labels follow the order of the values, so both arrays line up for the select.
    for (int i = 0; i < values.length; i++) labels[i] = m_status.displayText(values[i]);
    return SelectInputMacro.select(name, val, values, labels);
  }

  @Override
  protected String getText(String val, LayoutDataSource lds) {
    return Helper.htmlEncode(m_status.displayText(val));
  }
}
