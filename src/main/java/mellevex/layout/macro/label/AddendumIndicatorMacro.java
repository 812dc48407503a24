package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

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
  public void checkProperties() throws IMException {
  }

  @Override
  public void check() throws IMException {
    if (!"report".equals(getRoot().getLayoutType()))
      throw new IMException("AddendumIndicatorMacro may be used only in report layouts.");
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    SourcePointer sp = new SourcePointer(SRCADDENDUM);
    int keep = lds.getRepeatPointer(sp);
    boolean found = false;
    for (int i = 0; i < lds.getRepeatCount(sp) && !found; i++) {
      lds.setRepeatPointer(sp, i);
      found = "ADDENDUM".equals(lds.getValue(TYPEID));
    }
    lds.setRepeatPointer(sp, keep);
    return found ? "<b>Addendum</b>" : "";
  }
}
