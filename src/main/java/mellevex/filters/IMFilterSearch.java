package mellevex.filters;

/**
 * A free-text search filter of a field.
 */
public class IMFilterSearch extends IMFilter {

  public IMFilterSearch(int fid) {
    super(fid);
  }
}
