package mellevex.layout.datasource;

import mellevex.layout.LayoutPart;
import mellevex.lists.GenericUserList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a database layout works on: its main table (the "view" a data source nester names), the
 * tables joined to it, its layout type and the list type whose lists select its records (-1:
 * none).
 */
public class LayoutDescriptor {

  /**
   * Insertion order is kept, so lookups scanning the values return the first registered match.
   */
  private static final Map<String, LayoutDescriptor> BYTABLE = new LinkedHashMap<String, LayoutDescriptor>();
  static {
    // Only the report layout takes its list type from the lists. The others have none.
    register(new LayoutDescriptor("report", "Dcstudy", GenericUserList.getListType4Table("Dcstudy"),
                                  "Dcstudy", "Dcreport", "Dcobject"));
    register(new LayoutDescriptor("schOrder", "SchedulerOrder", -1, "SchedulerOrder", LayoutPart.TYPEORDERINSURER));
    register(new LayoutDescriptor("schPatient", "SchedulerPatient", -1, "SchedulerPatient"));
    register(new LayoutDescriptor("schReferrer", "SchedulerReferrer", -1, "SchedulerReferrer"));
    register(new LayoutDescriptor("schInsurer", "SchedulerInsurer", -1, "SchedulerInsurer"));
  }

  public final String m_slayoutType;
  public final String m_smainTable;
  public final int m_ilistType;
  /** the main table first */
  public final List<String> m_tables;

  /**
   * The first of tables is taken as the main table.
   */
  LayoutDescriptor(String layoutType, String mainTable, int listType, String... tables) {
    m_slayoutType = layoutType;
    m_smainTable = mainTable;
    m_ilistType = listType;
    // The list is fixed in size and backed by the varargs array.
    m_tables = Arrays.asList(tables);
  }

  private static void register(LayoutDescriptor ld) {
    // Keyed by main table, so a later descriptor with the same main table replaces the earlier
    // one.
    BYTABLE.put(ld.m_smainTable, ld);
  }

  /** The main tables of the database layouts. */
  public static Collection<String> getKnownTables() {
    // A view backed by the map, not a copy.
    return BYTABLE.keySet();
  }

  public static LayoutDescriptor getLD4Table(String table) {
    return BYTABLE.get(table);
  }

  /** The list types that select records of a database layout. */
  public static Collection<Integer> getKnownListTypes() {
    List<Integer> l = new ArrayList<Integer>();
    // Descriptors without a list type (-1) are left out.
    for (LayoutDescriptor ld : BYTABLE.values()) if (ld.m_ilistType != -1) l.add(ld.m_ilistType);
    return l;
  }

  public static LayoutDescriptor getLD4ListType(int listType) {
    // First match in registration order; -1 matches the first descriptor without a list type.
    for (LayoutDescriptor ld : BYTABLE.values()) if (ld.m_ilistType == listType) return ld;
    return null;
  }

  /** The descriptor of a layout type; a variant "type.X" is that of "type". Null when none. */
  public static LayoutDescriptor getLD4LayoutType(String layoutType) {
    if (layoutType == null) return null;
    // An exact match is tried before the suffix is stripped.
    for (LayoutDescriptor ld : BYTABLE.values()) if (ld.m_slayoutType.equals(layoutType)) return ld;
    int i = layoutType.indexOf('.');
    // Cuts at the first dot. Example: "schOrder.print" resolves as "schOrder".
    return i < 0 ? null : getLD4LayoutType(layoutType.substring(0, i));
  }

  /**
   * True when the layout type works on database tables, where a COLID alone names its table;
   * report and notify layouts name their sources, generic layouts their nesters' tables.
   */
  public static boolean isLayoutTypeDBType(String layoutType) {
    // Compares exactly, so null and variants such as "report.X" give true.
    return !"report".equals(layoutType) && !"notify".equals(layoutType) && !"generic".equals(layoutType);
  }
}
