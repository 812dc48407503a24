package mellevex.jsputil;

import java.io.IOException;
import java.util.Properties;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

/**
 * Services of the local DICOM server installation.
 */
public class DicomSrvToolbox {

  /** transfer syntax preference codes of the DICOM server -> labels */
  public static final Properties TRANSFER_SYNTAXES = new Properties();
  static {
    // Lower-case codes only express a preference, upper-case codes allow that syntax alone.
    // Properties keys are case-sensitive, so "xb" and "xB" are separate entries.
    TRANSFER_SYNTAXES.setProperty("xd", "SCU Defined");
    TRANSFER_SYNTAXES.setProperty("xb", "Prefer Big Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xe", "Prefer Little Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xi", "Prefer Little Endian Implicit VR");
    TRANSFER_SYNTAXES.setProperty("xB", "Only Big Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xE", "Only Little Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xI", "Only Little Endian Implicit VR");
  }

  /**
   * The suffix of product-type specific pages and stylesheets: PRODUCT_TYPE_PREFIX of setenv.prp,
   * "" when unset.
   */
  public static String getProductTypePrefix() {
    String pref = IMEnv.getEnv("PRODUCT_TYPE_PREFIX");
    // An unset PRODUCT_TYPE_PREFIX gives "", so the unprefixed pages and stylesheets are used.
    return pref == null ? "" : pref;
  }

  /**
   * Restarts a server of the installation ("dicom" or "hl7") with the command line of SERVERCTL
   * in setenv.prp, run with the arguments "restart" and the component.
   */
  public static void restart(String component) throws IOException {
    String cmd = IMEnv.getEnv("SERVERCTL") + " restart " + component;
    // The command is split on whitespace and run without a shell, so SERVERCTL may carry its own
    // arguments but no quoting. trim keeps leading blanks from making an empty first word.
    RunCommandResult r = Helper.runCommandEx(cmd.trim().split("\\s+"), null);
    // Any non-zero exit code becomes an IOException carrying the command and its error output.
    if (r.getExitCode() != 0) throw new IOException(cmd + " failed: " + r.getError());
  }
}
