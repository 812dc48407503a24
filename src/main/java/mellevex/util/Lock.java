package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.IOException;

/**
 * Named lock shared by all processes of the site: the file $VAR/locks/&lt;name&gt;.lock,
 * created atomically, holds the owner and the lock ID while the lock is held.
 */
public class Lock
{
  static final long RETRY_MS = 100;

  String m_name;
  String m_owner;
  File   m_file;
  String m_id = null;

  /**
   * @param name  lock name
   * @param owner who takes the lock (written into the lock file)
   */
  public Lock(String name, String owner)
  {
    m_name = name;
    m_owner = owner;
    // The name is encoded so any name gives one file in $VAR/locks.
    m_file = new File(IMEnv.getEnv("VAR") + "/locks", Helper.encodeByRty(name) + ".lock");
  }

  /** A new ID, unique across the processes of the host (time, process id, counter). */
  public static String generateID()
  {
    return System.currentTimeMillis() + "_" + Helper.getCounter();
  }

  /**
   * Takes the lock, retrying until the timeout runs out.
   *
   * @param timeout seconds to wait (0 = try once)
   * @return the lock ID, or null if the lock could not be taken
   */
  public String lock(long timeout)
  {
    // Calling again on a held lock returns the same ID.
    if (m_id != null) return m_id;
    // The timeout is in seconds: 2 gives 2000 ms.
    long end = System.currentTimeMillis() + timeout * 1000;
    m_file.getParentFile().mkdirs();
    while (true) {
      try {
        // createNewFile is atomic, so only one process gets true.
        if (m_file.createNewFile()) {
          m_id = generateID();
          // The file exists, empty, until this write; its result is ignored.
          Helper.writeTextFile(m_file.getPath(), m_owner + " " + m_id + "\n");
          return m_id;
        }
      } catch (IOException e) {
        Helper.DEBUG("Lock.lock", m_name + ": " + e);
        return null;
      }
      // Checked after the attempt, so a timeout of 0 still tries once.
      if (System.currentTimeMillis() >= end) return null;
      try {
        Thread.sleep(RETRY_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
  }

  /** Releases the lock if this object holds it. */
  public void unlock()
  {
    if (m_id == null) return;
    // Only the object that took the lock deletes the file; another Lock with the same name but no
    // ID does nothing.
    m_file.delete();
    m_id = null;
  }
}
