package mellevex.license;

/**
 * STAND-IN for the licence service, which is not part of this program. It always refuses:
 * no licence bit is ever set and no device is licensed.
 */
public class LicenseService {

  public static int getFlags() {
    return 0;
  }

  public static int getDeviceCount() {
    return 0;
  }
}
