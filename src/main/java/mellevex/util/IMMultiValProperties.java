package mellevex.util;

import java.util.HashMap;

/**
 * Properties with several values per key (e.g. the fields of one result row).
 */
public class IMMultiValProperties extends HashMap<String, String[]>
{
  public void setPropertyArray(String key, String[] values)
  {
    // Replaces earlier values; the array itself is stored.
    put(key, values);
  }
}
