package mellevex.filters;

/**
 * The filter of a list column, as a field type hands it out (IMType.getFilter): it knows the field
 * id it filters.
 */
public class IMFilter {

  protected int m_fid;

  public IMFilter(int fid) {
    m_fid = fid;
  }

  public int getFid() {
    return m_fid;
  }
}
