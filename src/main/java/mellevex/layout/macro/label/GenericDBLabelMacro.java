package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;

/**
 * Shows the value of the database field "content" (a COLID, or table_COLID) as text of its type,
 * as TextLabelMacro does, but of a field only: an aggregate is refused.
 */
public class GenericDBLabelMacro extends TextLabelMacro {

  public GenericDBLabelMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    super.checkProperties();
    // This runs after the parent's check, which accepts aggregates; here any aggregate fails the
    // layout.
    if (!getContainedAggregates().isEmpty())
      throw new IMException("GenericDBLabelMacro shows a field, not an aggregate: " + getProperty(DATALINK));
  }
}
