package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import mellevex.imsession.IMEnv;

/**
 * Static helpers: logging, text encodings, files and external commands.
 */
public class Helper
{
  /**
   * Incremented once per getCounter call, so the first value in each process is 1.
   */
  static AtomicLong m_counter = new AtomicLong();
  /**
   * Created on the first ERRORLOG call. Access is guarded by the class lock of the synchronized
   * ERRORLOG.
   */
  static Syslog m_errorLogger = null;

  // ----- logging -----

  /** Debug log line (syslog priority 7 through IMEnv). */
  public static void DEBUG(String where, String msg)
  {
    DEBUG(where + ": " + msg);
  }

  public static void DEBUG(String msg)
  {
    try {
      IMEnv.debugLog(msg);
    } catch (Throwable t) {
      // logging must never break the caller
      System.err.println(msg);
    }
  }

  /** Error log line: syslog priority 3, facility $LOG_FACILITY. */
  public static synchronized void ERRORLOG(String where, String msg)
  {
    try {
      // If the Syslog constructor throws, the field stays null and the next call tries again.
      if (m_errorLogger == null)
        m_errorLogger = new Syslog("ERRORLOG", 0, IMEnv.getEnv("LOG_FACILITY"));
      m_errorLogger.syslog(3, where + ": " + msg);
    } catch (Throwable t) {
      // Falls back to stderr with the same text the syslog line would have had.
      System.err.println(where + ": " + msg);
    }
  }

  // ----- text -----

  /** Literal replace-all (no regular expressions). */
  public static String replace(String s, String from, String to)
  {
    // An empty "from" would insert "to" between every char, so s is returned unchanged. A null
    // "to" deletes every match.
    if (s == null || from == null || from.length() == 0) return s;
    return s.replace(from, to == null ? "" : to);
  }

  /** Escapes for a MySQL '...' literal: backslash and single quote get a backslash. */
  public static String sqlEncode(String s)
  {
    if (s == null) return "";
    // Backslashes are doubled first, so the backslashes added before quotes are not doubled again.
    // Example: a'b\ becomes a\'b\\.
    return replace(replace(s, "\\", "\\\\"), "'", "\\'");
  }

  /**
   * Like sqlEncode(s); when forLike is true the value is first made literal
   * for a LIKE pattern (backslash, % and _ get a backslash).
   */
  public static String sqlEncode(String s, boolean forLike)
  {
    if (forLike && s != null)
      s = replace(replace(replace(s, "\\", "\\\\"), "%", "\\%"), "_", "\\_");
    return sqlEncode(s);
  }

  /** Escapes &amp; &lt; &gt; &quot; and ' for HTML text and attributes. */
  public static String htmlEncode(String s)
  {
    return htmlEncode(s, false, false);
  }

  public static String htmlEncode(String s, boolean spaces)
  {
    return htmlEncode(s, spaces, false);
  }

  /**
   * HTML escape.
   * @param spaces every space becomes &amp;nbsp; (keeps indentation)
   * @param newlines every line end becomes &lt;BR&gt;
   */
  public static String htmlEncode(String s, boolean spaces, boolean newlines)
  {
    if (s == null) return "";
    // The extra 16 chars leave room for the longer entities.
    StringBuffer sb = new StringBuffer(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        case ' ': sb.append(spaces ? "&nbsp;" : " "); break;
        // When newlines is set, CR is dropped, so CRLF gives a single <BR>.
        case '\r':
          if (!newlines) sb.append(c);
          break;
        case '\n': sb.append(newlines ? "<BR>\n" : "\n"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Inverse of htmlEncode(String). */
  public static String htmlDecode(String s)
  {
    if (s == null) return null;
    s = replace(s, "&lt;", "<");
    s = replace(s, "&gt;", ">");
    s = replace(s, "&quot;", "\"");
    s = replace(s, "&#39;", "'");
    // &amp; is decoded last, so "&amp;lt;" gives "&lt;" and not "<". &nbsp; and <BR> are not
    // undone.
    return replace(s, "&amp;", "&");
  }

  public static String URLEncode(String s)
  {
    if (s == null) return "";
    // Form encoding: a space becomes '+'. Null gives "", while URLDecode(null) gives null.
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  public static String URLDecode(String s)
  {
    if (s == null) return null;
    // '+' becomes a space. A malformed %-sequence throws IllegalArgumentException.
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  /**
   * Reversible encoding into a string safe as identifier, form/cookie name or
   * file name: ASCII letters and digits stay (except 'X', which callers use as a
   * separator), every other char becomes '_' and 4 lower-case hex digits.
   */
  public static String encodeByRty(String s)
  {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // The c < 128 check is needed because isLetterOrDigit also accepts non-ASCII letters and
      // digits.
      if (c < 128 && c != 'X' && Character.isLetterOrDigit(c)) {
        sb.append(c);
      } else {
        String hex = Integer.toHexString(c);
        // A char is at most FFFF, so hex has 1 to 4 digits and the padding fits. Examples: '.'
        // gives _002e, 'X' gives _0058, and '_' gives _005f, so the escape char itself
        // round-trips.
        sb.append('_').append("0000".substring(hex.length())).append(hex);
      }
    }
    return sb.toString();
  }

  /** Inverse of encodeByRty; a malformed escape is kept as it is. */
  public static String decodeByRty(String s)
  {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Requires four hex digits after '_'. Upper-case digits are accepted too.
      if (c == '_' && i + 4 < s.length() && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
        c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
        // Skips the four digits; the loop's i++ passes the last one.
        i += 4;
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /** Escapes backslash, double quote, CR and LF with a backslash (filter strings, JS literals). */
  public static String protect(String s)
  {
    if (s == null) return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Line ends become two-char escapes, so the result stays on one line.
      if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else {
        if (c == '\\' || c == '"') sb.append('\\');
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Inverse of protect: a backslash takes the next char literally (\n, \r: line ends). */
  public static String unprotect(String s)
  {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A lone trailing backslash is kept. Any other escaped char is taken literally, e.g. \"
      // gives ".
      if (c == '\\' && i + 1 < s.length()) {
        c = s.charAt(++i);
        if (c == 'n') c = '\n';
        else if (c == 'r') c = '\r';
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /** Index of the first c not escaped by a backslash, or -1. */
  public static int findNextUnProtected(String s, char c)
  {
    // s must not be null.
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      // Skips the escaped char, so \c never matches.
      if (ch == '\\') i++;
      else if (ch == c) return i;
    }
    return -1;
  }

  /**
   * True when every char of s is in spec; spec lists chars, "a..z" is a range.
   */
  public static boolean containsOnly(String s, String spec)
  {
    if (s == null) return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      boolean ok = false;
      for (int j = 0; j < spec.length() && !ok; j++) {
        // A range needs the full form x..y. A shorter tail such as "a.." is read char by char.
        // Example: "a..z0..9_" accepts lower-case letters, digits and '_'. An empty s gives true.
        if (j + 3 < spec.length() && spec.startsWith("..", j + 1)) {
          ok = c >= spec.charAt(j) && c <= spec.charAt(j + 3);
          // Skips the rest of the range; the loop's j++ moves past it.
          j += 3;
        } else {
          ok = c == spec.charAt(j);
        }
      }
      if (!ok) return false;
    }
    return true;
  }

  /** Sorts in place, ignoring case, and returns the same array. */
  public static String[] sortCaseInSensitive(String[] a)
  {
    // Null is returned as null.
    if (a != null) Arrays.sort(a, String.CASE_INSENSITIVE_ORDER);
    return a;
  }

  public static String throwable2String(Throwable t)
  {
    if (t == null) return "null";
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /** Items joined by ", ". */
  public static String array2String(Object[] a)
  {
    if (a == null) return "null";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < a.length; i++)
      sb.append(i > 0 ? ", " : "").append(a[i]);
    return sb.toString();
  }

  /** Stack trace for a Throwable, items for an array, String.valueOf otherwise. */
  public static String toString(Object o)
  {
    if (o instanceof Throwable) return throwable2String((Throwable) o);
    if (o instanceof Object[]) return "[" + array2String((Object[]) o) + "]";
    return String.valueOf(o);
  }

  /** "k=v, k=v" in key order. */
  public static String props2String(Properties p)
  {
    if (p == null) return "null";
    StringBuffer sb = new StringBuffer();
    // stringPropertyNames includes defaults and only String keys and values. The TreeSet sorts
    // them.
    for (String k : new TreeSet<String>(p.stringPropertyNames()))
      sb.append(sb.length() > 0 ? ", " : "").append(k).append('=').append(p.getProperty(k));
    return sb.toString();
  }

  /** yyyyMMddHHmmss in local time. */
  public static String longToDateTime(long ms)
  {
    // A fresh formatter is made per call, since SimpleDateFormat must not be shared between
    // threads.
    return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(ms));
  }

  /** yyyy-MM-dd HH:mm:ss in local time. */
  public static String longToDateTimeSeparated(long ms)
  {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
  }

  /** A counter unique on this host: "&lt;pid&gt;_&lt;n&gt;". */
  public static String getCounter()
  {
    // The pid tells apart processes running at the same time; the counter tells apart calls within
    // one process.
    return ProcessHandle.current().pid() + "_" + m_counter.incrementAndGet();
  }

  /** Class name of the nearest JSP (class ending in _jsp) on the stack, or "". */
  public static String getCallerJsp()
  {
    StackTraceElement[] st = new Throwable().getStackTrace();
    // The stack is scanned from the innermost frame, so the nearest JSP wins.
    for (int i = 0; i < st.length; i++)
      if (st[i].getClassName().endsWith("_jsp")) return st[i].getClassName();
    return "";
  }

  // ----- HTML boxes -----

  /** Header row of a 3D box: one header cell per comma-separated title. */
  public static String header3D(String titles)
  {
    StringBuffer sb = new StringBuffer("<TR class=HeaderRow>");
    // StringTokenizer skips empty tokens: "A,,B" gives two cells. Titles are not trimmed.
    StringTokenizer st = new StringTokenizer(titles, ",");
    while (st.hasMoreTokens())
      sb.append(headerCell3D(st.nextToken()));
    return sb.append("</TR>").toString();
  }

  public static String headerCell3D(String text)
  {
    return headerCell3D(text, "center", 1);
  }

  /** One header cell; text is HTML. */
  public static String headerCell3D(String text, String align, int colspan)
  {
    // align is inserted without quotes, so it must be a single word.
    return "<TH class=BgMedDark align=" + align + " colspan=" + colspan + " nowrap>"
      + text + "</TH>";
  }

  // ----- files -----

  /** Whole file, or null when it cannot be read. */
  public static String readTextFile(String path)
  {
    try {
      // Decoded with the platform charset, the same one writeTextFile encodes with.
      return new String(Files.readAllBytes(new File(path).toPath()));
    } catch (Exception e) {
      return null;
    }
  }

  /** Writes the whole file; null content deletes it. Returns success. */
  public static boolean writeTextFile(String path, String content)
  {
    File f = new File(path);
    // Returns true when no file exists afterwards.
    if (content == null) return !f.exists() || f.delete();
    try {
      // Creates the file or truncates an existing one.
      Files.write(f.toPath(), content.getBytes());
      return true;
    } catch (IOException e) {
      DEBUG("Helper.writeTextFile", path + ": " + e);
      return false;
    }
  }

  /** rm -r (symbolic links are removed, not followed); null is ignored. */
  public static boolean removeDirectoryRecursively(String path)
  {
    // A null path gives true.
    return path == null || remove(new File(path));
  }

  static boolean remove(File f)
  {
    // listFiles is never called on a link, so the link's target keeps its contents. listFiles
    // gives null for a plain file.
    File[] sub = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
    if (sub != null)
      for (int i = 0; i < sub.length; i++) remove(sub[i]);
    // Also true when the file vanished meanwhile. The results of the children do not count.
    return f.delete() || !f.exists();
  }

  // ----- commands -----

  /**
   * Runs cmd and waits; stdout and stderr are read fully (concurrently).
   * envp as for Runtime.exec (null: inherit). A start failure gives exit code -1.
   */
  public static RunCommandResult runCommandEx(String[] cmd, String[] envp)
  {
    try {
      // The array form runs no shell; each element reaches the command as one argument.
      Process p = Runtime.getRuntime().exec(cmd, envp);
      // Closing stdin gives a command that reads input end of file instead of a wait.
      p.getOutputStream().close();
      final InputStream is = p.getInputStream();
      final String[] out = { "" };
      // stdout is read on its own thread while this thread reads stderr, so neither pipe fills and
      // blocks the child.
      Thread reader = new Thread() {
        public void run() { out[0] = readAll(is); }
      };
      reader.start();
      String err = readAll(p.getErrorStream());
      // join makes out[0] visible here and guarantees stdout is fully read.
      reader.join();
      return new RunCommandResult(p.waitFor(), out[0], err);
    } catch (InterruptedException e) {
      // Keeps the interrupt flag set for the caller.
      Thread.currentThread().interrupt();
      return new RunCommandResult(-1, "", e.toString());
    } catch (IOException e) {
      return new RunCommandResult(-1, "", e.toString());
    }
  }

  static String readAll(InputStream is)
  {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try {
      is.transferTo(bo);
      is.close();
    } catch (IOException e) {
      // keep what was read
    }
    // Decoded with the platform charset.
    return bo.toString();
  }

  /** Runs and waits; returns the exit code (output is discarded). */
  public static int runCommand(String[] cmd, String[] envp)
  {
    return runCommandEx(cmd, envp).getExitCode();
  }

  public static int runCommand(String[] cmd)
  {
    return runCommand(cmd, null);
  }

  /** The command line is split at white space. */
  public static int runCommand(String cmdLine)
  {
    // There is no quoting, so an argument cannot contain white space.
    StringTokenizer st = new StringTokenizer(cmdLine);
    String[] cmd = new String[st.countTokens()];
    for (int i = 0; i < cmd.length; i++) cmd[i] = st.nextToken();
    return runCommand(cmd);
  }

  /**
   * Queues a task for the task daemon (an outside program): writes the file
   * $TMP/taskd.&lt;queue&gt;.&lt;ms&gt;.&lt;counter&gt; with the lines priority=, kind=,
   * queue= and command=. The file appears complete (written, then renamed).
   */
  public static void startTask(String cmd, String prio, String kind, String queue)
  {
    // encodeByRty escapes '.' and '/', so the queue stays one name part. A null queue gives an
    // empty part but the line "queue=null".
    String name = IMEnv.getEnv("TMP") + "/taskd." + encodeByRty(queue == null ? "" : queue)
      + "." + System.currentTimeMillis() + "." + getCounter();
    // Values are written as they are; each must be a single line for the file to keep its four
    // lines.
    String text = "priority=" + prio + "\nkind=" + kind + "\nqueue=" + queue
      + "\ncommand=" + cmd + "\n";
    // The final name appears only once the content is complete.
    if (!writeTextFile(name + ".tmp", text) || !new File(name + ".tmp").renameTo(new File(name)))
      ERRORLOG("Helper.startTask", "cannot queue task " + cmd);
  }
}
