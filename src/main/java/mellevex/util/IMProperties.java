package mellevex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties kept in ".rec" files: one "key=value" line per entry, blank lines and lines starting
 * with '#' ignored, key and value trimmed. In a value "\n" stands for a newline, "\r" for a
 * carriage return and "\\" for a backslash, so values that hold several lines survive a round
 * trip; any other backslash is kept as it is.
 */
public class IMProperties extends Properties {

  public IMProperties() {
  }

  /**
   * Loads the entries of a .rec file on top of the current ones; a missing or unreadable file
   * adds nothing.
   */
  public void recRead(String fileName) {
    File f = new File(fileName);
    // A missing path or a directory adds nothing.
    if (!f.isFile()) return;
    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
      String line;
      while ((line = br.readLine()) != null) {
        String t = line.trim();
        int eq = t.indexOf('=');
        // eq <= 0 skips lines without '=' and lines with an empty key. A later duplicate key
        // overwrites an earlier one.
        if (t.length() == 0 || t.charAt(0) == '#' || eq <= 0) continue;
        // The value is trimmed before unescaping: outer spaces are lost, but an escaped \n at
        // either end survives.
        setProperty(t.substring(0, eq).trim(), unescape(t.substring(eq + 1).trim()));
      }
    } catch (IOException e) {
      Helper.DEBUG("IMProperties.recRead", fileName + ": " + e);
    }
  }

  /**
   * Writes all entries, sorted by key, into a .rec file; missing parent folders are created.
   */
  public void recWrite(String fileName) {
    File f = new File(fileName);
    if (f.getParentFile() != null) f.getParentFile().mkdirs();
    try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
      for (Object key : new TreeSet<Object>(keySet())) {
        // Keys are written unescaped, so a key must hold no '=' or line end to read back.
        w.write(key + "=" + escape(getProperty((String) key)) + "\n");
      }
    } catch (IOException e) {
      Helper.DEBUG("IMProperties.recWrite", fileName + ": " + e);
    }
  }

  static String escape(String value) {
    StringBuilder sb = new StringBuilder();
    for (char c : value.toCharArray()) {
      // A real backslash before 'n' is written as \\n, which reads back as backslash and 'n', not
      // a newline.
      if (c == '\\') sb.append("\\\\");
      else if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else sb.append(c);
    }
    return sb.toString();
  }

  static String unescape(String value) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // n is 0 at the end, so a trailing backslash is kept.
      char n = i + 1 < value.length() ? value.charAt(i + 1) : 0;
      if (c == '\\' && (n == 'n' || n == 'r' || n == '\\')) {
        sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : '\\');
        i++;
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Returns the values of a key (its lines) from a .rec file, or defaults when the key is missing.
   */
  public static String[] readValuesFromFile(String fileName, String key, String[] defaults) {
    IMProperties p = new IMProperties();
    p.recRead(fileName);
    String value = p.getProperty(key);
    if (value == null) return defaults;
    List<String> vals = new ArrayList<String>();
    // split drops trailing empty lines: "a\n\n" gives {"a"}, and "" gives {""}.
    for (String v : value.split("\n")) {
      // Strips the CR of a CRLF line end.
      if (v.endsWith("\r")) v = v.substring(0, v.length() - 1);
      vals.add(v);
    }
    return vals.toArray(new String[0]);
  }

  public static String readValueFromFile(String fileName, String key) {
    IMProperties p = new IMProperties();
    p.recRead(fileName);
    return p.getProperty(key);
  }

  /**
   * Returns the idx-th line of a key's value, or def when there is no such line.
   */
  public static String readValueFromFile(String fileName, String key, int idx, String def) {
    String[] vals = readValuesFromFile(fileName, key, new String[0]);
    return (idx >= 0 && idx < vals.length) ? vals[idx] : def;
  }

  /**
   * The static lock orders this read-modify-write with removeValueFromFile within one process
   * only.
   */
  public static synchronized void setValueInFile(String fileName, String key, String value) {
    IMProperties p = new IMProperties();
    p.recRead(fileName);
    p.setProperty(key, value);
    p.recWrite(fileName);
  }

  public static synchronized void removeValueFromFile(String fileName, String key) {
    IMProperties p = new IMProperties();
    p.recRead(fileName);
    // The file is not rewritten when the key is absent.
    if (p.remove(key) != null) p.recWrite(fileName);
  }

  /**
   * Joins the values with the separator.
   */
  public static String assemble(String[] vals, String sep) {
    // Null gives "".
    return vals == null ? "" : String.join(sep, vals);
  }
}
