package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.layout.DataSourceNester;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;

/**
 * Names a source of records: a table, and in generic layouts the data source nester whose data
 * source holds it. Written "nesterID:table" (just "table" without a nester).
 */
public class SourcePointer {

  /** the ID of the data source nester, null outside generic layouts */
  public final String m_sDsnID;
  public final String m_stable;

  public SourcePointer(String table) {
    this((String) null, table);
  }

  public SourcePointer(String dsnID, String table) {
    m_sDsnID = dsnID;
    m_stable = table;
  }

  /**
   * The source "nesterID:table", or "table": in generic layouts that of the nearest nester around
   * the container (the container itself not counted) whose data source holds the table.
   */
  public SourcePointer(LayoutPart container, String tableSpec) throws IMException {
    // An explicit nester is taken as written, without a check. The split is at the first colon:
    // "a:b:c" gives nester "a" and table "b:c".
    int i = tableSpec.indexOf(':');
    if (i >= 0) {
      m_sDsnID = tableSpec.substring(0, i);
      m_stable = tableSpec.substring(i + 1);
      return;
    }
    m_stable = tableSpec;
    m_sDsnID = findNester(container, tableSpec);
  }

  /** The ID of the nester around the container holding the table; null outside generic layouts. */
  private static String findNester(LayoutPart container, String table) throws IMException {
    LayoutRoot root = container.getRoot();
    // No root, or a layout other than generic, means no nester.
    if (root == null || !"generic".equals(root.getLayoutType())) return null;
    // Starts at the parent, so the container itself is skipped; the nearest nester wins.
    for (LayoutPart lp = container.getParent(); lp != null; lp = lp.getParent()) {
      if (!(lp instanceof DataSourceNester)) continue;
      try {
        // Each candidate nester builds a data source just to list its tables.
        if (((DataSourceNester) lp).createDBLDS(null).getAllTables().contains(table)) return lp.getID();
      } catch (RuntimeException e) {
        // a nester not set up yet holds nothing
      }
    }
    // In a generic layout, a table that no surrounding nester holds is an error.
    throw new IMException("No data source nester around holds the table " + table);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SourcePointer)) return false;
    SourcePointer sp = (SourcePointer) o;
    return (m_sDsnID == null ? sp.m_sDsnID == null : m_sDsnID.equals(sp.m_sDsnID))
      && (m_stable == null ? sp.m_stable == null : m_stable.equals(sp.m_stable));
  }

  @Override
  public int hashCode() {
    // Null parts hash as 0, matching the null-aware equals.
    return (m_sDsnID == null ? 0 : m_sDsnID.hashCode() * 31) + (m_stable == null ? 0 : m_stable.hashCode());
  }

  @Override
  public String toString() {
    return m_sDsnID == null ? m_stable : m_sDsnID + ":" + m_stable;
  }
}
