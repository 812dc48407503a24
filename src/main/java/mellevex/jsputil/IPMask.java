package mellevex.jsputil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * An IP address or a range of them: "a.b.c.d", "a.b.c.*" (any trailing bytes "*"), "*", or
 * "address/bits" (CIDR); IPv6 addresses too. Only literal addresses are taken, no host names.
 */
public class IPMask
{
  byte[] m_addr;
  int m_bits;

  public IPMask(String mask) throws UnknownHostException
  {
    String s = mask.trim();
    m_bits = -1;
    int slash = s.indexOf('/');
    if (slash >= 0) {
      m_bits = Integer.parseInt(s.substring(slash + 1).trim());
      s = s.substring(0, slash).trim();
    } else if (s.endsWith("*")) {
      String[] parts = s.split("\\.");
      int n = 0;
      while (n < parts.length && !parts[n].equals("*")) n++;
      m_bits = 8 * n;
      s = n == 0 ? "0" : String.join(".", Arrays.copyOf(parts, n));
      // Counting starts at 1 when n is 0 because the "0" already stands for the first byte.
      for (int i = Math.max(n, 1); i < 4; i++) s += ".0";
    }
    // Only digits and dots, or text containing a colon, are let through, so getByName parses a
    // literal and never looks up a host name.
    if (!s.matches("[0-9.]+|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*")) throw new UnknownHostException("not an IP address: " + mask);
    m_addr = InetAddress.getByName(s).getAddress();
    if (m_bits < 0 || m_bits > m_addr.length * 8) m_bits = m_addr.length * 8;
  }

  /** True when every address of other is one of this mask. */
  public boolean contains(IPMask other)
  {
    // Different address families never contain each other, and neither does a wider range (fewer
    // bits) inside a narrower one.
    if (other.m_addr.length != m_addr.length || other.m_bits < m_bits) return false;
    for (int i = 0; i < m_bits; i++) {
      // Bits count from the most significant bit of each byte; for example i=9 tests byte 1 with
      // mask 0x40.
      int bit = 0x80 >> (i % 8);
      if ((m_addr[i / 8] & bit) != (other.m_addr[i / 8] & bit)) return false;
    }
    return true;
  }
}
