/*
 * Pins down the exact output of Helper's encoders, escapers, protect codec and command runner, and
 * of IMStringTokenizer and containsOnly. Each codec is round-tripped, so a change to any escaping
 * rule shows up as a failing literal.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Rules of Helper and its small companions (no database, no IMEnv).
 */
public class HelperTest
{
  @Test
  public void rtyRoundTrip()
  {
    // The samples include the empty string, the escape character '_' alone and followed by
    // letters, a literal that already looks like an escape, and non-ASCII text including a
    // surrogate pair.
    String[] samples = { "", "abc123", "a b_c", "X_0041", "AE\\ä\"'<;>\n\u20ac\ud83d\ude00", "_", "_zz" };
    for (String s : samples) {
      String enc = Helper.encodeByRty(s);
      assertTrue(enc, enc.matches("[0-9A-Za-z_]*"));
      assertFalse(enc, enc.indexOf('X') >= 0);
      assertEquals(s, Helper.decodeByRty(enc));
    }
    assertEquals("ab", Helper.encodeByRty("ab"));
    // A space becomes '_' plus the four hex digits of its code, 0020. Letters and digits are kept
    // as they are.
    assertEquals("a_0020b", Helper.encodeByRty("a b"));
  }

  @Test
  public void replaceIsLiteral()
  {
    // Backslash and $1 in the replacement are taken literally, unlike in String.replaceAll.
    assertEquals("a\\\\b$1", Helper.replace("a\\b$1", "\\", "\\\\"));
    assertEquals("x.y.z", Helper.replace("x*y*z", "*", "."));
    // The regex metacharacters are matched literally. The pattern matches once at the start and
    // leaves "[^^]*a".
    assertEquals("[^^]*a", Helper.replace("[^^]*[^^]*a", "[^^]*[^^]*", "[^^]*"));
  }

  @Test
  public void sqlEncode()
  {
    // Quote and backslash are escaped. % and _ stay as they are unless LIKE escaping is asked for.
    assertEquals("O\\'Brien \\\\ 50%_", Helper.sqlEncode("O'Brien \\ 50%_"));
    assertEquals("O\\'Brien \\\\ 50%_", Helper.sqlEncode("O'Brien \\ 50%_", false));
    // With true, the wildcards and the backslash are first escaped for LIKE and then escaped again
    // for the string literal, so % becomes \\% and one backslash becomes four.
    assertEquals("a\\\\%b\\\\_c\\\\\\\\d\\'", Helper.sqlEncode("a%b_c\\d'", true));
  }

  @Test
  public void htmlEncode()
  {
    assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#39; b", Helper.htmlEncode("<a href=\"x\">&' b"));
    // The flags turn spaces into &nbsp; and line ends into <BR> followed by a newline, with \r\n
    // counted as one line end.
    assertEquals("a&nbsp;b<BR>\nc", Helper.htmlEncode("a b\r\nc", true, true));
    assertEquals("a b<BR>\n", Helper.htmlEncode("a b\n", false, true));
    String s = "&lt; <x> \"'&";
    assertEquals(s, Helper.htmlDecode(Helper.htmlEncode(s)));
  }

  @Test
  public void protect()
  {
    String s = "say \"hi\"; c:\\tmp\nnext";
    String p = Helper.protect(s);
    assertEquals(-1, p.indexOf('\n'));
    // The escaped quotes inside p are skipped, so the first unprotected quote is the appended one,
    // at index p.length().
    assertEquals(p.length(), Helper.findNextUnProtected(p + "\";rest", '"'));
    assertEquals(s, Helper.unprotect(p));
  }

  @Test
  public void runCommandExStripsOneNewline()
  {
    RunCommandResult r = Helper.runCommandEx(new String[] { "sh", "-c", "printf 'a\\n'; printf 'e\\n' >&2" }, null);
    assertEquals(0, r.getExitCode());
    // Only the output loses its one trailing newline. The error stream keeps its newline.
    assertEquals("a", r.getOutput());
    assertEquals("e\n", r.getError());
    r = Helper.runCommandEx(new String[] { "printf", "a\\n\\n" }, null);
    assertEquals("a\n", r.getOutput());
    assertEquals(3, Helper.runCommand(new String[] { "sh", "-c", "exit 3" }));
  }

  @Test
  public void tokenizerKeepsEmptyTokens()
  {
    // Adjacent and trailing separators yield empty tokens, and an empty input yields one empty
    // token.
    assertEquals(Arrays.asList("1", "", "3", ""), tokens("1__3_", '_'));
    assertEquals(Arrays.asList(""), tokens("", '_'));
    assertEquals(Arrays.asList("a", "b"), tokens("a\nb", '\n'));
  }

  private static List<String> tokens(String s, char sep)
  {
    List<String> l = new ArrayList<String>();
    IMStringTokenizer st = new IMStringTokenizer(s, sep);
    while (st.hasMoreTokens()) l.add(st.nextToken());
    return l;
  }

  @Test
  public void containsOnly()
  {
    // "x..y" gives a range. Space, underscore, dot and hyphen are single allowed characters.
    String spec = "0..9a..zA..Z _.-";
    assertTrue(Helper.containsOnly("My list_1.2-3", spec));
    assertFalse(Helper.containsOnly("a/b", spec));
    assertFalse(Helper.containsOnly("a,b", spec));
  }
}
