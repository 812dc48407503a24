package mellevex.util;

/**
 * The contents of a configuration file as read by an IMPropsConfigReader.
 */
public class IMPropsConfiguration {

  protected IMProperties m_props;

  public IMPropsConfiguration(IMProperties props) {
    // The same object is kept and returned by getProperties.
    m_props = props;
  }

  public IMProperties getProperties() {
    return m_props;
  }
}
