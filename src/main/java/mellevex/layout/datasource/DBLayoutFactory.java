package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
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
    return new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), layoutType);
  }
}
