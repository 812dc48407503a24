package mellevex.dcprocessing;

import mellevex.util.IMProperties;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.IMPropsConfiguration;

/**
 * Reads priorretrieve.cfg into a PriorRetrieveConfig, again whenever the file changes.
 */
public class PriorRetrieveConfigReader extends IMPropsConfigReader {

  public PriorRetrieveConfigReader(String file) {
    super(file);
  }

  /**
   * Each call builds a new PriorRetrieveConfig, with its own field manager, from the properties
   * just read.
   */
  protected IMPropsConfiguration createConfiguration(IMProperties props) {
    return new PriorRetrieveConfig(props);
  }
}
