package mellevex.dicom;

import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;

/**
 * An image, or any other object that is neither a report nor an order.
 */
public class ImageDicomFile extends DicomFile {

  ImageDicomFile(DicomParser dp) {
    super(dp);
  }

  /**
   * Moves the parser output of a study's file into the study's PROCESSED folder, as
   * &lt;file&gt;.&lt;output name&gt;, and removes tmpDir.
   */
  public static void moveTemp2Processed(String study, String file, File tmpDir) {
    String dir = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study);
    File[] list = tmpDir.listFiles();
    // With no PROCESSED location or an unreadable tmpDir nothing is moved, yet tmpDir is still
    // removed.
    if (dir != null && list != null) {
      for (int i = 0; i < list.length; i++) {
        // E.g. file "img1" and output "pixeldata.raw" become "img1.pixeldata.raw".
        File to = new File(dir, file + "." + list[i].getName());
        to.getParentFile().mkdirs();
        // A failed move is only logged; that file then goes with tmpDir.
        if (!list[i].renameTo(to)) Helper.DEBUG("ImageDicomFile", "cannot move " + list[i] + " to " + to);
      }
    }
    Helper.removeDirectoryRecursively(tmpDir.getPath());
  }
}
