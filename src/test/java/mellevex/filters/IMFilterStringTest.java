/*
 * Builds IMFilterString from typed filters and compares the SQL, DICOM query and REGEXP clauses it
 * gives, and checks that bad quoting fails at construction. The expected SQL escapes are doubled
 * again for Java.
 */
package mellevex.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import mellevex.exception.IMException;

import org.junit.Test;

/**
 * Filter strings typed for a field: SQL clause, DICOM query line and REGEXP (no database).
 */
public class IMFilterStringTest
{
  /**
   * Clause on column col; the false argument leaves out the list match that partsCombine shows
   * with true.
   */
  private static String sql(String filter) throws IMException
  {
    return new IMFilterString(filter).getSQLClause("col", false);
  }

  @Test
  public void singleForms() throws IMException
  {
    assertEquals("(col='abc')", sql("abc"));
    assertEquals("(col LIKE '%abc%')", sql("~abc"));
    assertEquals("(col!='abc')", sql("!abc"));
    assertEquals("(col NOT LIKE '%abc%')", sql("!~abc"));
    assertEquals("(col='a;b \"c')", sql("\"a;b \\\"c\""));
    assertEquals("(col='O\\'B')", sql("O'B"));
    assertEquals("(col='')", sql("\"\""));
  }

  @Test
  public void wildcardsKeepLike() throws IMException
  {
    // strict patterns with * or ? stay LIKE, not '='
    assertEquals("(col LIKE 'ab%')", sql("ab*"));
    assertEquals("(col NOT LIKE 'a_c')", sql("!a?c"));
    // The typed a\* keeps a literal backslash, doubled for LIKE and again for the SQL string,
    // while * still becomes %.
    assertEquals("(col LIKE 'a\\\\\\\\%')", sql("a\\*"));
    assertEquals("(col LIKE '%b_')", sql("~*b?"));
  }

  @Test
  public void exactFormsCompareTheValueItself() throws IMException
  {
    // "=" does not unescape LIKE's \_ and \%: an exact filter compares the typed value
    assertEquals("(col='A_B')", sql("A_B"));
    // The typed a\b is escaped only for the SQL string.
    assertEquals("(col='a\\\\b')", sql("a\\b"));
    assertEquals("(col LIKE 'A\\_B%')", sql("A_B*"));
  }

  @Test
  public void partsCombine() throws IMException
  {
    // Positive parts are ORed in a group, negative parts are ANDed onto it, and empty parts are
    // skipped.
    assertEquals("((col='abc') OR (col LIKE '%de%'))", sql("abc;~de"));
    assertEquals("(col LIKE 'ab%') AND (col!='abx')", sql("ab*;!abx;"));
    assertEquals("(col!='a') AND (col!='b')", sql("!a;;!b"));
    assertNull(sql(""));
    assertNull(sql("*"));
    // Any part that matches all makes the whole filter match all, so no condition is returned.
    assertNull(sql("abc;*"));
    // A negated * excludes every row, whatever else is given.
    assertEquals("1=0", sql("abc;!*"));
    // With true, a stored CT\MR also matches x=MR: col is wrapped in backslashes and searched for
    // \MR\.
    assertEquals("(col='x' OR concat('\\\\', col,'\\\\') like concat('%\\\\\\\\', 'x','\\\\\\\\%'))",
        new IMFilterString("x").getSQLClause("col", true));
  }

  @Test
  public void globalFlags() throws IMException
  {
    IMFilterString f = new IMFilterString("abc;!d");
    f.setGloballyStrict(false);
    assertEquals("(col LIKE '%abc%') AND (col NOT LIKE '%d%')", f.getSQLClause("col", false));
    f.setGloballyStrict(true);
    f.setGloballyNegated(true);
    assertEquals("NOT ((col='abc') AND (col!='d'))", f.getSQLClause("col", false));
    assertEquals("1=0", new IMFilterString("*") {{ setGloballyNegated(true); }}.getSQLClause("col", false));
  }

  @Test
  public void qrLine() throws IMException
  {
    // IMFilterStringPart.getQRClause logs through Helper.DEBUG (touches IMEnv)
    assertEquals("(0010,0010) [abc]\n", new IMFilterString("abc;!abd").getQRClause("0010,0010", false));
    assertEquals("(0010,0010) [*abc*]\n", new IMFilterString("~abc").getQRClause("0010,0010", false));
    // The query line keeps only a single exact positive value; two positives, or only negatives,
    // give an empty, match-all value.
    assertEquals("(0010,0010) []\n", new IMFilterString("abc;def").getQRClause("0010,0010", false));
    assertEquals("(0010,0010) []\n", new IMFilterString("!abc").getQRClause("0010,0010", false));
  }

  @Test
  public void regexp() throws IMException
  {
    // The number picks the ^-separated component, 0 the first and 1 the second; * becomes [^^]* so
    // it stays within that component.
    assertEquals("(PANM REGEXP '^SM[^^]*(\\\\^.*)*$')",
        new IMFilterString("SM*").getRegexpClause("PANM", 0));
    assertEquals("(PANM REGEXP '^[^^]*\\\\^[^^]*o\\\\.\\'b[^^]*(\\\\^.*)*$')"
        + " AND (PANM NOT REGEXP '^[^^]*\\\\^x(\\\\^.*)*$')",
        new IMFilterString("~o.'b;!x").getRegexpClause("PANM", 1));
  }

  @Test
  public void badQuotes()
  {
    String[] bad = { "\"abc", "\"a\"b", "x;\"y\\\"" };
    for (String s : bad) {
      try {
        new IMFilterString(s);
        fail(s);
      } catch (IMException e) {
        // expected
      }
    }
  }
}
