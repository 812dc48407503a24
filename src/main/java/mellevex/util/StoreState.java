package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.io.File;
import java.util.List;

/**
 * Per-study state kept outside the study folder, so it outlives the study's files:
 * the .rec file $VAR/storestate/&lt;study&gt;.rec. Attributes include Retrieved, FromQR,
 * ProcessMode, Folder, StageState, StudyOwner and SourceStudy (set for a shortcut study).
 */
public class StoreState
{
  /**
   * Passed to Lock.lock. If the lock is not got within it, modify() fails and writes nothing.
   */
  static final long LOCK_TIMEOUT = 10;

  String       m_study;
  IMProperties m_attrs = new IMProperties();
  int          m_mode = 0;

  /** @param studyUid Study Instance UID */
  public StoreState(String studyUid)
  {
    m_study = studyUid;
  }

  String getPath()
  {
    // Built from the study UID. load() and modify() check that it is a plain name before they use
    // this path.
    return IMEnv.getEnv("VAR") + "/storestate/" + m_study + ".rec";
  }

  /** Reads the stored state; a study without a state file has no attributes. */
  public void load() throws IMException
  {
    if (!RepositoryHandler.isPlainName(m_study)) throw new IMException("StoreState: bad study " + m_study);
    File file = new File(getPath());
    // A missing file passes this check. Only a file that exists but cannot be read is refused.
    if (file.exists() && !file.canRead())
      throw new IMException("StoreState: cannot read " + file.getPath());
    // Clearing first drops any attribute set in memory, so after load() the object holds the
    // stored state only.
    m_attrs.clear();
    m_attrs.recRead(file.getPath());
  }

  /** The attribute's value, or null. */
  public String getAttribute(String name)
  {
    return m_attrs.getProperty(name);
  }

  /** The attribute's value, or def when it is not set. */
  public String getAttribute(String name, String def)
  {
    return m_attrs.getProperty(name, def);
  }

  /**
   * The study whose objects a shortcut study shows.
   *
   * @param selfIfNone what to return for a study that is not a shortcut: true = its own UID, false = null
   */
  public String getSourceStudy(boolean selfIfNone)
  {
    String src = m_attrs.getProperty("SourceStudy", "");
    // A SourceStudy equal to the study's own UID counts as no shortcut.
    if (src.length() == 0 || src.equals(m_study)) return selfIfNone ? m_study : null;
    return src;
  }

  /**
   * How modify() treats the stored state: 0 (default) writes this object's attributes
   * as they are; 1 re-reads the stored state first, so only the given attributes change.
   */
  public void setMode(int mode)
  {
    m_mode = mode;
  }

  /**
   * Sets attributes and writes the state.
   *
   * @param args option/value pairs, e.g. "--dontedit", "no" (the attribute is the option without "--")
   */
  public void modify(List<String> args) throws IMException
  {
    if (!RepositoryHandler.isPlainName(m_study)) throw new IMException("StoreState: bad study " + m_study);
    // The whole list is checked before locking, so a bad pair leaves the stored state untouched.
    if (args.size() % 2 != 0) throw new IMException("StoreState.modify: option without value");
    for (int i = 0; i < args.size(); i += 2) {
      String opt = args.get(i);
      if (opt == null || !opt.startsWith("--") || opt.length() == 2 || args.get(i + 1) == null)
        throw new IMException("StoreState.modify: bad option " + opt);
    }
    // The lock is named after the study, so modifies of one study's state run one at a time.
    Lock lock = new Lock("ss_" + m_study, "storestate" + Helper.getCounter());
    if (lock.lock(LOCK_TIMEOUT) == null)
      throw new IMException("StoreState.modify: cannot lock the state of " + m_study);
    try {
      // Mode 1 re-reads under the lock, so attributes written by others since this object loaded
      // are kept.
      if (m_mode == 1) load();
      for (int i = 0; i < args.size(); i += 2) {
        // "--dontedit" sets "dontedit". A later pair with the same option overwrites an earlier
        // one.
        m_attrs.setProperty(args.get(i).substring(2), args.get(i + 1));
      }
      m_attrs.recWrite(getPath());
    } finally {
      // Released in finally, so a failed write does not keep the study's state locked.
      lock.unlock();
    }
  }
}
