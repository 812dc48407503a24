package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

/**
 * Shows the comments of the study (field SYCM), line by line: in report and notify layouts those
 * of the source "study", in database layouts those of the record.
 */
public class StudyCommentMacro extends LabelMacro {

  private FieldPointer m_field;

  public StudyCommentMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    m_field = getStudyField("SYCM");
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // With no field set the label is empty and the data source is not read.
    return m_field == null ? "" : Helper.htmlEncode(lds.getValue(m_field), false, true);
  }
}
