package mellevex.types.flag;

import mellevex.types.IMType;

/**
 * The base of the field types whose value is a set of one-letter flags (such as the user rights
 * of IMTypeur): the value holds the letter of each flag that is set.
 */
public class IMTypeFlag extends IMType {

  /**
   * The flag letters come from the subclasses. This base adds nothing of its own.
   */
  public IMTypeFlag() {
  }
}
