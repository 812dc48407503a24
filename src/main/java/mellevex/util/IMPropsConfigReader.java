package mellevex.util;

import java.io.File;

/**
 * Keeps a configuration file (.rec format) in memory and reads it again when it has changed.
 * With two files, the second holds the shipped defaults and the first, the site's file, overrides
 * them key by key.
 */
public class IMPropsConfigReader {

  protected String m_file;
  protected String m_defaultFile;
  /**
   * With m_config still null, the first checkAndLoad always reads.
   */
  long m_stamp = Long.MIN_VALUE;
  protected IMPropsConfiguration m_config;

  public IMPropsConfigReader(String file) {
    this(file, null);
  }

  /**
   * @param file        the site's configuration file
   * @param defaultFile the file with the defaults, or null
   */
  public IMPropsConfigReader(String file, String defaultFile) {
    m_file = file;
    m_defaultFile = defaultFile;
  }

  long stamp() {
    // Mixes the time and size of the site file, but only the time of the defaults file. A missing
    // file counts as 0 for both.
    long s = new File(m_file).lastModified() * 31 + new File(m_file).length();
    if (m_defaultFile != null) s = s * 31 + new File(m_defaultFile).lastModified();
    return s;
  }

  /**
   * Reads the file(s) again when they changed since the last read.
   */
  public synchronized void checkAndLoad() {
    long s = stamp();
    if (m_config != null && s == m_stamp) return;
    IMProperties props = new IMProperties();
    // Defaults are read first, so site entries overwrite them key by key.
    if (m_defaultFile != null) props.recRead(m_defaultFile);
    props.recRead(m_file);
    m_config = createConfiguration(props);
    // The stamp is taken before reading, so a change during the read causes another reload next
    // time.
    m_stamp = s;
  }

  /**
   * Builds the configuration object from the properties read; subclasses return their own type.
   */
  protected IMPropsConfiguration createConfiguration(IMProperties props) {
    return new IMPropsConfiguration(props);
  }

  /**
   * Null until checkAndLoad has run once.
   */
  public synchronized Object getConfiguration() {
    return m_config;
  }
}
