package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.IMPropsConfiguration;

/**
 * Reads $CONF/dotcom.cfg into a DotcomConfig, again whenever the file changes.
 */
public class DotcomConfigReader extends IMPropsConfigReader {

  public DotcomConfigReader() {
    // The path is built once, from the CONF value IMEnv has when the reader is created.
    super(IMEnv.getEnv("CONF") + "/dotcom.cfg");
  }

  protected IMPropsConfiguration createConfiguration(IMProperties props) {
    return new DotcomConfig(props);
  }
}
