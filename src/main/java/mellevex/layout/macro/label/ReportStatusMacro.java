package mellevex.layout.macro.label;

import mellevex.dicom.ReportDicomFile;
import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

/**
 * Shows the status of the report (report layouts only): the lowest status of its
 * interpretations, for example TRANSCRIBED while one of them is not approved yet.
 */
public class ReportStatusMacro extends LabelMacro {

  private static final FieldPointer STATID = new FieldPointer(SRCADDENDUM, "statid");

  public ReportStatusMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
  }

  @Override
  public void check() throws IMException {
    if (!"report".equals(getRoot().getLayoutType()))
      throw new IMException("ReportStatusMacro may be used only in report layouts.");
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    SourcePointer sp = new SourcePointer(SRCADDENDUM);
    int keep = lds.getRepeatPointer(sp);
    String status = "";
    int min = 0;
    for (int i = 0; i < lds.getRepeatCount(sp); i++) {
      lds.setRepeatPointer(sp, i);
      String st = lds.getValue(STATID);
      int id = ReportDicomFile.convertStatusId(st);
      if (id > 0 && (min == 0 || id < min)) {
        min = id;
        status = st;
      }
    }
    lds.setRepeatPointer(sp, keep);
    return Helper.htmlEncode(status);
  }
}
