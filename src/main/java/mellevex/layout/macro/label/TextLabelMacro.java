package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows the value of the field named by "content" ("table_COLID", "COLID", or an aggregate such
 * as "sum[{macroID}]"), as text of the field's type.
 */
public class TextLabelMacro extends LabelMacro {

  private FieldPointer m_field;

  public TextLabelMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    // A missing "content" stops checkProperties with an IMException, so getHtml only sees a parsed
    // pointer.
    m_field = new FieldPointer(this, getRequiredProperty(DATALINK, "TextLabelMacro"));
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    if (m_field == null) return "";
    String v = lds.getValue(m_field);
    // Typed display text only for a value of a plain column whose VR the field manager knows;
    // anything else is shown as stored.
    if (v != null && m_field.m_sfieldID != null && IMBaseFieldManager.staticGetVR(m_field.m_sfieldID) != null)
      v = IMType.getTypeForColid(m_field.m_sfieldID).displayText(v);
    return Helper.htmlEncode(v);
  }

  /** The shown field, when it is an aggregate. */
  @Override
  public Set<StrictFieldPointer> getContainedAggregates() {
    Set<StrictFieldPointer> s = new HashSet<StrictFieldPointer>();
    // Always a set, empty when the field is no aggregate; the pointer is wrapped as a
    // StrictFieldPointer.
    if (m_field != null && m_field.m_sAggregateFunction != null) s.add(new StrictFieldPointer(m_field));
    return s;
  }
}
