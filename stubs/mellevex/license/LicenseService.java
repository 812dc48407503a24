package mellevex.license;

/**
 * STAND-IN for the licence service, which is not part of this program. It always refuses:
 * no licence bit is ever set (0), and the device count is -1, which refuses every new DICOM device
 * (0 would mean no limit to DicomToolbox.addDevice).
 */
public class LicenseService {

  public static int getFlags() {
    return 0;
  }

  public static int getDeviceCount() {
    return -1;
  }
}
