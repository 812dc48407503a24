package mellevex.util;

import mellevex.imsession.IMEnv;

import java.util.Enumeration;

/**
 * Counts who refers to a stored thing, named by a type and a key (OBJECTFILE
 * "&lt;study&gt;/&lt;file&gt;", STUDYDB "&lt;study&gt;", STUDYDIR "&lt;study&gt;"). Each
 * referrer has a count. The record is the .rec file $VAR/refcount/&lt;type&gt;/&lt;key&gt;.rec
 * (referrer=count); it is removed when no referrer is left.
 */
public class ReferenceCounter
{
  /**
   * In seconds.
   */
  static final long LOCK_TIMEOUT = 10;

  String       m_type;
  String       m_key;
  IMProperties m_refs = new IMProperties();

  /**
   * @param type namespace, e.g. STUDYDIR
   * @param key  the thing referred to
   */
  public ReferenceCounter(String type, String key)
  {
    m_type = type;
    m_key = key;
  }

  String getPath()
  {
    // Encoding makes every key a single file name: "s1/a.txt" gives s1_002fa_002etxt.rec.
    return IMEnv.getEnv("VAR") + "/refcount/" + Helper.encodeByRty(m_type) + "/"
      + Helper.encodeByRty(m_key) + ".rec";
  }

  /** Reads the record; a missing record has no referrers. */
  public void load()
  {
    // Clearing first drops referrers of a record deleted since the last load.
    m_refs.clear();
    m_refs.recRead(getPath());
  }

  /** The referrers (Strings) that hold references. */
  public Enumeration<?> referrers()
  {
    return m_refs.propertyNames();
  }

  /** Whether the referrer holds a reference. */
  public boolean containsReferrer(String referrer)
  {
    return m_refs.containsKey(referrer);
  }

  /** Gives the referrer exactly one reference (a new thing, e.g. a new database row). */
  public static void createReference(String type, String key, String referrer)
  {
    change(type, key, referrer, 1, true);
  }

  /** Adds one reference of the referrer. */
  public static void addReference(String type, String key, String referrer)
  {
    change(type, key, referrer, 1, false);
  }

  /** Removes one reference of the referrer. */
  public static void removeReference(String type, String key, String referrer)
  {
    change(type, key, referrer, -1, false);
  }

  /** Read-modify-write of one record under a Lock; sets the count to n if absolute. */
  static void change(String type, String key, String referrer, int n, boolean absolute)
  {
    Lock lock = new Lock("rc_" + type + "_" + key, "refcount" + Helper.getCounter());
    // After a timeout the update still runs; it is only logged.
    if (lock.lock(LOCK_TIMEOUT) == null)
      Helper.DEBUG("ReferenceCounter", "updating " + type + " " + key + " without lock");
    try {
      ReferenceCounter rc = new ReferenceCounter(type, key);
      rc.load();
      if (!absolute) {
        try {
          // A referrer that is not present counts as 0.
          n += Integer.parseInt(rc.m_refs.getProperty(referrer, "0").trim());
        } catch (NumberFormatException e) {
          // An unreadable count is taken as 1: removeReference then gives 0 and drops the
          // referrer, while addReference gives 2.
          n += 1;
        }
      }
      // A count of zero or less removes the referrer.
      if (n > 0) rc.m_refs.setProperty(referrer, String.valueOf(n));
      else rc.m_refs.remove(referrer);
      // When the last referrer is gone, the record file is deleted.
      if (rc.m_refs.isEmpty()) Helper.writeTextFile(rc.getPath(), null);
      else rc.m_refs.recWrite(rc.getPath());
    } finally {
      // unlock does nothing when the lock was not taken.
      lock.unlock();
    }
  }
}
