package mellevex.dicom;

/**
 * A study modification object ($PBMODIFICATION_SOPCLASS): a report object whose study data take
 * precedence over those of the study's report object.
 */
public class PbMDicomFile extends PbRDicomFile {

  /**
   * Extends PbRDicomFile, so instanceof PbRDicomFile checks also hold for it.
   */
  PbMDicomFile(DicomParser dp) {
    super(dp);
  }
}
