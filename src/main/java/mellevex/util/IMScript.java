package mellevex.util;

import java.util.Arrays;
import java.util.Properties;

/**
 * Base of the command-line scripts. A script parses its arguments into properties and then runs.
 * <P>
 * Start: java mellevex.util.IMScript &lt;script class&gt; [arguments...]; the process exits with the
 * code that runCommand returns, or 2 when the arguments are refused.
 */
public abstract class IMScript {

  /**
   * Puts the arguments into props; false when they are not acceptable.
   */
  protected abstract boolean parseArguments(String[] args, Properties props);

  /**
   * Does the work; returns the exit code (0 = success).
   *
   * @param iterationNr the number of this run of the script within the process, starting at 0
   */
  protected abstract int runCommand(Properties props, int iterationNr);

  /**
   * Parses the arguments and runs the script once.
   */
  public int run(String[] args) {
    Properties props = new Properties();
    if (!parseArguments(args, props)) {
      System.err.println(getClass().getName() + ": wrong arguments " + Arrays.toString(args));
      return 2;
    }
    // A single run is iteration 0.
    return runCommand(props, 0);
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: java mellevex.util.IMScript <script class> [arguments...]");
      // Same exit code as refused arguments.
      System.exit(2);
    }
    // The class needs a no-argument constructor and must extend IMScript, or a ClassCastException
    // follows.
    IMScript script = (IMScript) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    System.exit(script.run(Arrays.copyOfRange(args, 1, args.length)));
  }
}
