package mellevex.layout.macro.label;

import mellevex.dicom.ReportDicomFile;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

/**
 * Shows the status of the report (report layouts only, as the addendum indicator): the lowest
 * status of its interpretations, for example TRANSCRIBED while one of them is not approved yet.
 */
public class ReportStatusMacro extends AddendumIndicatorMacro {

  private static final FieldPointer STATID = new FieldPointer(SRCADDENDUM, "statid");

  public ReportStatusMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    String status = "";
    int min = 0;
    for (String st : getValues(lds, STATID)) {
      int id = ReportDicomFile.convertStatusId(st);
      // Only IDs above 0 count, and min 0 means none yet, so the lowest positive status wins; with
      // none the label is empty.
      if (id > 0 && (min == 0 || id < min)) {
        min = id;
        status = st;
      }
    }
    return Helper.htmlEncode(status);
  }
}
