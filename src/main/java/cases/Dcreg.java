package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.RegisterException;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.ReferenceCounter;

import java.util.Properties;

/**
 * Registers one DICOM object of a study's DATA folder (the task that
 * RegisterDicomFile.startDcreg queues):
 * Dcreg -f &lt;file&gt; -s &lt;study&gt; [-r] [-H &lt;received from IP:AET&gt;] [-u &lt;user&gt;].
 * The exit code is the registration's: 0, or the RegisterException code (1 for other errors).
 */
public class Dcreg extends IMScript {

  /**
   * "-r" is a bare flag, while -f, -s, -H and -u each take the next argument. An unknown option,
   * or one without its value, fails the parse, and so does a missing -f or -s.
   */
  protected boolean parseArguments(String[] args, Properties props) {
    for (int i = 0; i < args.length; i++) {
      if ("-r".equals(args[i])) props.setProperty("r", "yes");
      else if (args[i].matches("-[fsHu]") && i + 1 < args.length) props.setProperty(args[i].substring(1), args[++i]);
      else return false;
    }
    return props.containsKey("f") && props.containsKey("s");
  }

  protected int runCommand(Properties props, int iterationNr) {
    String study = props.getProperty("s");
    String file = props.getProperty("f");
    RegisterDicomFile dcreg = null;
    int errCode;
    try {
      dcreg = new RegisterDicomFile(study, file, props.getProperty("H"), props.getProperty("u"),
                                    props.containsKey("r"));
      errCode = dcreg.registerDicomFile();
    } catch (RegisterException re) {
      errCode = re.getErrorCode();
      System.err.println("Dcreg: " + re.getMessage());
    } catch (Throwable t) {
      errCode = 1;
      RegisterDicomFile.m_genLogger.syslog(3, "EXCEPTION in Dcreg: " + Helper.throwable2String(t));
      System.err.println("Dcreg: " + t);
    } finally {
      // Cleanup runs on every outcome, but only when the constructor returned an object.
      if (dcreg != null) dcreg.cleanup();
    }
    // the reference that startDcreg took for this task
    ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "dcreg");
    return errCode;
  }
}
