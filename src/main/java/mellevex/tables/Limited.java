package mellevex.tables;

/**
 * A result whose number of rows may be limited.
 */
public interface Limited {

  /** The row limit, -1 for none. */
  int getLimit();

  /** True when the limit cut no rows off. */
  boolean isComplete();

  /** True when the limit is applied after paging (the result limit field is shown). */
  boolean isPostLimit();
}
