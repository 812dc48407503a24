package mellevex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The coercion (data mapping) rules that the DICOM server applies to the objects it receives: a
 * .map file holds one rule per line; empty lines and lines starting with '#' are skipped.
 * <PRE>
 *   (gggg,eeee) = term [+ term]...     sets the element to the joined terms
 *   delete (gggg,eeee)                 removes the element
 *   if term == term then rule          the rule, only when the terms are equal (!= : differ)
 * </PRE>
 * A term is a tag, standing for the element's value before the rules, or a "quoted text" (\"
 * and \\ inside). /imadmin/showCoercionRules.jsp shows this syntax.
 */
public class Coercion
{
  /**
   * Each match eats leading blanks and yields one token. A token is a tag such as (0010,0020) with
   * optional inner blanks, a quoted text with \" and \\ escapes, an operator, or a word. == and !=
   * are tried before =.
   */
  static final Pattern TOKEN = Pattern.compile(
    "\\s*(\\(\\s*[0-9A-Fa-f]{4}\\s*,\\s*[0-9A-Fa-f]{4}\\s*\\)|\"(?:\\\\[\"\\\\]|[^\"\\\\])*\"|==|!=|=|\\+|[A-Za-z]+)");

  /**
   * @return "" when every rule of the file is right, else one "Line n: ..." line per wrong rule
   */
  public static String checkSyntax(String fileName)
  {
    String text = Helper.readTextFile(fileName);
    if (text == null) return "Cannot read " + fileName + "\n";
    StringBuilder sb = new StringBuilder();
    // Lines are split on \n only. The trim below removes a trailing \r.
    String[] lines = text.split("\n");
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();
      if (line.length() == 0 || line.startsWith("#")) continue;
      String err = checkRule(line);
      // Line numbers count from 1 and include skipped lines, so they match the file.
      if (err != null) sb.append("Line ").append(i + 1).append(": ").append(err).append('\n');
    }
    return sb.toString();
  }

  /** null when the rule is right, else what is wrong. */
  static String checkRule(String line)
  {
    List<String> t = new ArrayList<String>();
    Matcher m = TOKEN.matcher(line);
    int pos = 0;
    // Tokens must follow each other with no gap. The loop stops where no token starts, and that
    // rest is reported.
    while (pos < line.length() && m.find(pos) && m.start() == pos) {
      t.add(m.group(1));
      pos = m.end();
    }
    if (line.substring(pos).trim().length() > 0) return "unexpected \"" + line.substring(pos).trim() + "\"";
    int i = 0;
    // Keywords are case-sensitive: "IF" or "Delete" read as words, not keywords.
    if (t.size() > 0 && t.get(0).equals("if")) {
      if (!isTerm(t, 1) || !(is(t, 2, "==") || is(t, 2, "!=")) || !isTerm(t, 3) || !is(t, 4, "then"))
        return "expected: if term == term then rule";
      // The rest is checked as an ordinary rule. A second "if" is no tag, so nested conditions are
      // refused.
      i = 5;
    }
    if (is(t, i, "delete"))
      return isTag(t, i + 1) && t.size() == i + 2 ? null : "expected: delete (gggg,eeee)";
    if (!isTag(t, i) || !is(t, i + 1, "=") || !isTerm(t, i + 2)) return "expected: (gggg,eeee) = term";
    // The remaining tokens must come in "+ term" pairs: (0010,0010) = "A" + (0010,0020) has + at 3
    // and the tag at 4.
    for (i += 3; i < t.size(); i += 2) {
      if (!is(t, i, "+") || !isTerm(t, i + 1)) return "expected: + term";
    }
    return null;
  }

  static boolean is(List<String> t, int i, String s)
  {
    return i < t.size() && t.get(i).equals(s);
  }

  static boolean isTag(List<String> t, int i)
  {
    // Only the tag pattern yields a token starting with '(', so the first character is enough.
    return i < t.size() && t.get(i).startsWith("(");
  }

  static boolean isTerm(List<String> t, int i)
  {
    return isTag(t, i) || (i < t.size() && t.get(i).startsWith("\""));
  }
}
