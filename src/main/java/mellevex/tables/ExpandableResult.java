package mellevex.tables;

import mellevex.imsession.IMSession;

/**
 * A result whose rows may be expanded by rows of other results (e.g. prior studies).
 */
public interface ExpandableResult {

  /** True when the rows are shown expanded. */
  boolean isExpanded();

  /** The rows the current row expands to. */
  SingleRowResult[] expandRow(IMSession session, boolean myReportsOnly);
}
