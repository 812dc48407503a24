package mellevex.dicom;

/**
 * A dictation object ($PBDICTATION_SOPCLASS); its format version is (F215,1010).
 */
public class PbDDicomFile extends DicomFile {

  /**
   * Adds nothing to DicomFile; createDicomFile picks it by its SOP class.
   */
  PbDDicomFile(DicomParser dp) {
    super(dp);
  }
}
