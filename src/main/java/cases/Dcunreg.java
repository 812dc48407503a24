package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Removes DICOM objects from a study (the old study of a split, see splitstudy.sh):
 * Dcunreg -s &lt;study&gt; &lt;file&gt;... The objects' rows (OBJECTTBL, and REPORTTBL for a report) and
 * files go and the study's statistics and status are recomputed; a study left without objects is
 * removed (its STUDYTBL row and its DATA, PROCESSED and CACHE folders).
 */
public class Dcunreg extends IMScript {

  protected boolean parseArguments(String[] args, Properties props) {
    if (args.length < 2 || !"-s".equals(args[0])) return false;
    props.setProperty("s", args[1]);
    // The file names are joined by newlines. With no names this is an empty string, which splits
    // into one empty name that the loop skips.
    props.setProperty("f", String.join("\n", java.util.Arrays.copyOfRange(args, 2, args.length)));
    // A study without a DATA location is rejected before anything is deleted.
    return RepositoryHandler.getLocation(RepositoryHandler.DATA, args[1]) != null;
  }

  protected int runCommand(Properties props, int iterationNr) {
    String study = props.getProperty("s");
    String objects = IMEnv.getEnv("OBJECTTBL");
    try {
      for (String f : props.getProperty("f").split("\n")) {
        if (f.length() == 0) continue;
        // Report rows go first, because their subquery finds the objects through the OBJECTTBL
        // rows deleted next.
        update("DELETE FROM " + IMEnv.getEnv("REPORTTBL") + " WHERE STYIUID=? AND RESIUID IN (SELECT SOPIUID FROM "
               + objects + " WHERE STYIUID=? AND FNAME=?)", study, study, f);
        // The file reference is dropped only when a row was deleted, so a name that is not in the
        // table leaves the counts alone.
        if (update("DELETE FROM " + objects + " WHERE STYIUID=? AND FNAME=?", study, f) > 0)
          ReferenceCounter.removeReference("OBJECTFILE", study + "/" + f, "database");
        // The file is deleted even when no row matched, and the result of delete is not checked.
        new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study), f).delete();
      }
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT count(*) FROM " + objects + " WHERE STYIUID=?");
      ps.setString(1, study);
      ResultSet rs = ps.executeQuery();
      rs.next();
      int left = rs.getInt(1);
      ps.close();
      // If objects remain, the study's statistics are recomputed. If none remain, the study row
      // and all three folders go.
      if (left > 0) {
        RegisterDicomFile.updateStudyOnObjectTable(study);
        RegisterDicomFile.updateStudyOnReportTable(study);
        return 0;
      }
      update("DELETE FROM " + IMEnv.getEnv("STUDYTBL") + " WHERE STYIUID=?", study);
      for (String kind : new String[] { RepositoryHandler.DATA, RepositoryHandler.PROCESSED, RepositoryHandler.CACHE })
        Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(kind, study));
      return 0;
    } catch (Exception e) {
      System.err.println("Dcunreg: " + e);
      return 1;
    }
  }

  /**
   * Binds params as strings, in order, to the placeholders of q and returns the number of rows
   * changed.
   */
  static int update(String q, String... params) throws Exception {
    PreparedStatement ps = IMEnv.getDB().prepareStatement(q);
    for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
    int n = ps.executeUpdate();
    ps.close();
    return n;
  }
}
