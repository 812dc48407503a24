package mellevex.util;

/**
 * A site configuration file over a file of shipped defaults, read again when either changes.
 */
public class DualPropsConfigReader extends IMPropsConfigReader {

  public DualPropsConfigReader(String file, String defaultFile) {
    super(file, defaultFile);
  }

  /**
   * Returns a copy of the current properties, which the caller may change.
   */
  public IMProperties getProperties() {
    // Reloads first if either file has changed.
    checkAndLoad();
    // Each call makes a new copy, so changes by the caller never reach the shared configuration.
    IMProperties copy = new IMProperties();
    copy.putAll(((IMPropsConfiguration) getConfiguration()).getProperties());
    return copy;
  }
}
