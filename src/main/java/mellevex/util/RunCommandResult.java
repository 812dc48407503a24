package mellevex.util;

/**
 * Exit code, standard output and error output of a finished command
 * (see Helper.runCommandEx).
 */
public class RunCommandResult
{
  int m_exitCode;
  String m_output;
  String m_error;

  RunCommandResult(int exitCode, String output, String error)
  {
    m_exitCode = exitCode;
    m_output = output;
    m_error = error;
  }

  public int getExitCode() { return m_exitCode; }

  /** Standard output without its one trailing newline. */
  public String getOutput()
  {
    // Only one newline is removed: "a\n\n" gives "a\n", and "a\r\n" keeps its "\r".
    return m_output.endsWith("\n") ? m_output.substring(0, m_output.length() - 1) : m_output;
  }

  /** Error output as it was written. */
  public String getError() { return m_error; }
}
