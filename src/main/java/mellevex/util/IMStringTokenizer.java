package mellevex.util;

/**
 * Splits a string at one separator char. Unlike java.util.StringTokenizer it
 * keeps empty tokens: n separators give n+1 tokens ("" gives one empty token).
 */
public class IMStringTokenizer
{
  String m_str;
  char m_sep;
  int m_pos;

  public IMStringTokenizer(String str, char sep)
  {
    m_str = str;
    m_sep = sep;
    // A null string gives no tokens. -1 marks the end.
    m_pos = (str == null) ? -1 : 0;
  }

  public boolean hasMoreTokens()
  {
    return m_pos >= 0;
  }

  public String nextToken()
  {
    if (m_pos < 0) throw new java.util.NoSuchElementException();
    int end = m_str.indexOf(m_sep, m_pos);
    String token = m_str.substring(m_pos, end < 0 ? m_str.length() : end);
    // A trailing separator sets m_pos to the length, so "a," gives "a" then "".
    m_pos = (end < 0) ? -1 : end + 1;
    return token;
  }
}
