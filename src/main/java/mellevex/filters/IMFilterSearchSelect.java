package mellevex.filters;

/**
 * A filter of a field that picks one of the field's values.
 */
public class IMFilterSearchSelect extends IMFilter {

  public IMFilterSearchSelect(int fid) {
    super(fid);
  }
}
