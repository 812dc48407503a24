package mellevex.dicom;

/**
 * An order: an object whose study status (F215,BA02) is negative; it stands for a study that is
 * only ordered and has no images yet.
 */
public class OrderDicomFile extends DicomFile {

  /**
   * Adds nothing to DicomFile; createDicomFile picks it by its negative status alone.
   */
  OrderDicomFile(DicomParser dp) {
    super(dp);
  }
}
