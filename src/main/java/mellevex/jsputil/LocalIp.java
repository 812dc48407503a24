package mellevex.jsputil;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Tells whether a client runs on this server.
 */
public class LocalIp {

  /** True for a loopback address or an address of this machine. */
  public static boolean isLocal(String ip) {
    if (ip == null) return false;
    try {
      // A host name, unlike a literal, may be resolved here. Any failure, including an unknown
      // host, yields false.
      InetAddress a = InetAddress.getByName(ip);
      return a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
    } catch (Exception e) {
      return false;
    }
  }
}
