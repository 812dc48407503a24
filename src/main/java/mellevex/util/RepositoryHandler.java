package mellevex.util;

import mellevex.imsession.IMEnv;

/**
 * Locations of the study repositories. Each repository is a folder given by the
 * env key &lt;kind&gt;_DIR (DATA_DIR, PROCESSED_DIR, CACHE_DIR) and holds one folder
 * per study, named by its Study Instance UID.
 */
public class RepositoryHandler
{
  /** Received DICOM objects. */
  public static final String DATA      = "DATA";
  /** Images processed from the DICOM objects. */
  public static final String PROCESSED = "PROCESSED";
  /** Derived images (thumbnails, JPEGs). */
  public static final String CACHE     = "CACHE";

  /**
   * The study's folder in a repository (it need not exist yet).
   *
   * @param kind     DATA, PROCESSED or CACHE
   * @param studyUid Study Instance UID
   * @return the folder path, or null for an unknown kind, an unconfigured repository
   *         or a UID that is not a plain folder name
   */
  public static String getLocation(String kind, String studyUid)
  {
    // Only these three kinds may choose an env key, so no other <kind>_DIR variable can be read
    // through this method.
    if (!DATA.equals(kind) && !PROCESSED.equals(kind) && !CACHE.equals(kind)) return null;
    String root = IMEnv.getEnv(kind + "_DIR");
    // The UID becomes a path component. One with '/' or a leading dot (".", "..") could point
    // outside the repository, so it gives null instead.
    if (root == null || !isPlainName(studyUid)) return null;
    return root + "/" + studyUid;
  }

  /** Whether a study UID can name a file or folder as it is (no path separator, no leading dot). */
  static boolean isPlainName(String studyUid)
  {
    return studyUid != null && studyUid.length() > 0
      && studyUid.indexOf('/') == -1 && !studyUid.startsWith(".");
  }
}
