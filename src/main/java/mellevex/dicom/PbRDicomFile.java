package mellevex.dicom;

/**
 * The product's report object ($PBREPORT_SOPCLASS): it carries the study status (F215,BA02)
 * and the study data that take precedence over the images'; its format version is (F215,1010).
 */
public class PbRDicomFile extends DicomFile {

  /**
   * Adds nothing to DicomFile; createDicomFile picks it by its SOP class.
   */
  PbRDicomFile(DicomParser dp) {
    super(dp);
  }
}
