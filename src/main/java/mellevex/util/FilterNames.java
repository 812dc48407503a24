package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names ending with a suffix.
 * Mode (inferred from the callers): 2 = plain files only (no folders), as for
 * list files ".rec" and cache images ".jpg"; any other value (0) = every
 * entry. The match is case-sensitive; the suffix alone (".rec") matches too.
 */
public class FilterNames implements FilenameFilter
{
  public static final int FILES_ONLY = 2;

  String m_suffix;
  int m_mode;

  public FilterNames(String suffix, int mode)
  {
    m_suffix = suffix;
    m_mode = mode;
  }

  public boolean accept(File dir, String name)
  {
    // The file system is checked only in FILES_ONLY mode. A name that exists only as a folder
    // fails that check.
    return name.endsWith(m_suffix) && (m_mode != FILES_ONLY || new File(dir, name).isFile());
  }
}
