package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * A select of the values given by "values" ("a;b;c"), shown with the labels of "labels" (as many,
 * the values themselves without it). A stored value that is not among them stays selectable.
 */
public class SelectInputMacro extends GenericDBInputMacro {

  protected String[] m_values;
  protected String[] m_labels;

  public SelectInputMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    super.checkProperties();
    String v = getProperty("values"), l = getProperty("labels");
    if (v == null || v.length() == 0)
      throw new IMException("Required property \"values\" missing in " + getClass().getName() + desc() + "!");
    // The limit -1 keeps empty entries: "a;;b" gives three values with "" in the middle, and "a;"
    // gives two.
    m_values = v.split(";", -1);
    m_labels = l == null ? m_values : l.split(";", -1);
    // Empty items count on both sides, so every value has exactly one label at the same index.
    if (m_labels.length != m_values.length)
      throw new IMException("The properties values and labels differ in length in " + getClass().getName() + desc() + "!");
  }

  @Override
  protected String getInput(String name, String val, LayoutDataSource lds) {
    return select(name, val, m_values, m_labels);
  }

  /** The label of the value, else the value as text of its type. */
  @Override
  protected String getText(String val, LayoutDataSource lds) {
    for (int i = 0; i < m_values.length; i++)
      if (m_values[i].equals(val)) return Helper.htmlEncode(m_labels[i]);
    return super.getText(val, lds);
  }

  /** A select of the input name; an empty first line while no value is set. */
  static String select(String name, String val, String[] values, String[] labels) {
    // The empty first line is offered only while no value is set, so once set, the select offers
    // no empty line.
    boolean empty = val == null || val.length() == 0;
    return IMType.inputSelect(name, val, values, labels, new Properties(), false, empty).toString();
  }
}
