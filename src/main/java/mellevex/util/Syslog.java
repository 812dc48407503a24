package mellevex.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mellevex.imsession.IMEnv;

/**
 * Writes syslog-style lines ("Dec 12 08:49:35 host ident[pid]: <prio> message") for one facility.
 * The lines are appended to $LOG_DIR/&lt;facility&gt;.log (LOG_DIR defaults to $VAR/log).
 * Priorities are the syslog ones: 3 = err, 4 = warning, 6 = info, 7 = debug.
 */
public class Syslog {

  /**
   * Indexed by priority. Out-of-range values are clamped below, so 9 logs as "debug" and -1 as
   * "emerg".
   */
  static final String[] PRIORITIES = { "emerg", "alert", "crit", "err", "warning", "notice", "info", "debug" };
  static final long PID = ProcessHandle.current().pid();
  static String HOST;
  static {
    try {
      HOST = InetAddress.getLocalHost().getHostName();
    } catch (IOException e) {
      // Used when the local host name cannot be resolved.
      HOST = "localhost";
    }
  }

  String m_ident;
  int m_option;
  String m_facility;

  /**
   * @param ident    the tag put in front of every line
   * @param option   the syslog open options; kept for the callers, the file needs none
   * @param facility the facility name, e.g. the value of LOG_FACILITY
   */
  public Syslog(String ident, int option, String facility) {
    m_ident = ident;
    m_option = option;
    m_facility = (facility == null || facility.length() == 0) ? "user" : facility;
  }

  public void syslog(int priority, String msg) {
    String dir = null;
    // With no environment, or neither LOG_DIR nor VAR set, the line goes to standard error.
    if (IMEnv.getENV() != null) {
      dir = IMEnv.getEnv("LOG_DIR");
      if (dir == null && IMEnv.getEnv("VAR") != null) dir = IMEnv.getEnv("VAR") + "/log";
    }
    // Locale.US keeps month names English ("Dec"). "dd" pads the day with a zero ("Dec 02").
    String line = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(new Date()) + " " + HOST + " "
      + m_ident + "[" + PID + "]: <" + PRIORITIES[Math.max(0, Math.min(7, priority))] + "> " + msg + "\n";
    if (dir == null) {
      System.err.print(line);
      return;
    }
    // Locking the shared static array makes appends from all Syslog objects in this JVM run one at
    // a time, so lines do not interleave.
    synchronized (PRIORITIES) {
      try {
        new File(dir).mkdirs();
        FileWriter fw = new FileWriter(dir + "/" + m_facility + ".log", true);
        fw.write(line);
        fw.close();
      } catch (IOException e) {
        // A line that cannot be written to the file still reaches standard error.
        System.err.print(line);
      }
    }
  }

  /**
   * Formats a value for a log line: quoted, with newlines shown as \n; null stays null.
   */
  public static String logValue(String value) {
    // null is written unquoted, so it differs from the string 'null'.
    if (value == null) return "null";
    // "\r" is dropped and "\n" is written as the two characters \n, so a value cannot split a log
    // line. For example, "a\r\nb" gives 'a\nb'.
    return "'" + Helper.replace(Helper.replace(value, "\r", ""), "\n", "\\n") + "'";
  }
}
