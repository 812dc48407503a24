package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

/**
 * Shows the institution of the study (field INST): in report and notify layouts that of the
 * source "study", in database layouts that of the record.
 */
public class InstitutionLabelMacro extends LabelMacro {

  private FieldPointer m_field;

  public InstitutionLabelMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    // Which source the field comes from depends on the layout type; see getStudyField.
    m_field = getStudyField("INST");
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // Nothing is shown until checkProperties has set the field.
    return m_field == null ? "" : Helper.htmlEncode(lds.getValue(m_field));
  }
}
