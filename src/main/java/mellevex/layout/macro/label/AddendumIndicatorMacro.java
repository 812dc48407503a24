package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows "Addendum" when the report has an addendum, an interpretation of type ADDENDUM (report
 * layouts only); nothing otherwise.
 */
public class AddendumIndicatorMacro extends LabelMacro {

  private static final FieldPointer TYPEID = new FieldPointer(SRCADDENDUM, "typeid");

  public AddendumIndicatorMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void check() throws IMException {
    checkReportLayout();
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // The whole value must equal "ADDENDUM"; one such addendum row is enough.
    return getValues(lds, TYPEID).contains("ADDENDUM") ? "<b>Addendum</b>" : "";
  }

  /** The values of the field in the interpretations of the report (the "addendum" rows), in their order. */
  static List<String> getValues(LayoutDataSource lds, FieldPointer field) {
    SourcePointer sp = new SourcePointer(SRCADDENDUM);
    // The repeat pointer belongs to the data source, so its position is saved and restored after
    // the walk. Without this, the caller's current row would move.
    int keep = lds.getRepeatPointer(sp);
    List<String> values = new ArrayList<String>();
    for (int i = 0; i < lds.getRepeatCount(sp); i++) {
      lds.setRepeatPointer(sp, i);
      values.add(lds.getValue(field));
    }
    lds.setRepeatPointer(sp, keep);
    return values;
  }
}
