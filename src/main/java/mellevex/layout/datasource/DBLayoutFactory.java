package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;

/**
 * What a layout type works on.
 */
public class DBLayoutFactory
{
  /** The fields of the table that the layout type names. */
  public static IMBaseFieldManager getDefaultFieldManager(String layoutType)
  {
    LayoutDescriptor ld = LayoutDescriptor.getLD4LayoutType(layoutType);
    // Variants such as "report.X" resolve to their base type. With a descriptor, the manager
    // covers all of its tables, main table first.
    if (ld != null)
      return new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), ld.m_tables.toArray(new String[0]));
    // Without a descriptor, the layout type itself is taken as the table name.
    return new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), layoutType);
  }

  /**
   * A data source over the tables of the layout type (see LayoutDescriptor), holding no record
   * yet; RuntimeException for a layout type without tables.
   */
  public static DBLayoutDataSource getDefaultDBLDS(IMSession session, String layoutType)
  {
    LayoutDescriptor ld = LayoutDescriptor.getLD4LayoutType(layoutType);
    if (ld == null)
      throw new RuntimeException("No database tables for the layout type " + layoutType);
    DBLayoutDataSource lds = new DBLayoutDataSource(session, null, ld.m_tables, null, null);
    // The layout type is kept as given, variant suffix included.
    lds.setLayoutType(layoutType);
    return lds;
  }

  /** The list type whose lists select the records of the layout type, -1 for none. */
  public static int getListType(String layoutType)
  {
    LayoutDescriptor ld = LayoutDescriptor.getLD4LayoutType(layoutType);
    // Unknown layout types also give -1.
    return ld == null ? -1 : ld.m_ilistType;
  }
}
