package mellevex.dcprocessing;

import cases.Dcunreg;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Removes studies, or some of their objects, from the database and the repositories. The objects
 * go through cases.Dcunreg (their rows and files, the study's statistics, and the study itself
 * once it has no object left).
 */
public class StudyRemover
{
  /**
   * Objects whose SOP class starts with this prefix are treated as reports by isReport.
   */
  static final String SR_SOPCLASS_PREFIX = "1.2.840.10008.5.1.4.1.1.88.";

  static Syslog m_log = new Syslog("StudyRemover", 0, IMEnv.getEnv("LOG_FACILITY"));

  /**
   * Removes the study (its rows in STUDYTBL, OBJECTTBL and REPORTTBL and its DATA, PROCESSED and
   * CACHE folders), or with rules only the objects they select (see partialDelete). A study locked
   * by a user (other than the session's) or marked dontdelete in its StoreState stays, unless force.
   *
   * @param session the user's session, or null
   * @param rules   null for the whole study
   * @return false when the study is unknown or kept, or the removal failed
   */
  public static boolean removeStudy(String styiuid, IMSession session, List<String> rules, boolean force)
  {
    try {
      // An unknown study has nothing to remove and gives false.
      if (count("STUDYTBL", styiuid) == 0) return false;
      if (!force) {
        String owner = Helper.readTextFile(IMEnv.getEnv("VAR") + "/studylocks/" + styiuid + ".lock");
        StoreState ss = new StoreState(styiuid);
        ss.load();
        // A lock held by the session's own regID does not block; without a session, any lock
        // blocks.
        if ((owner != null && (session == null || !owner.trim().equals(session.regID)))
            || "yes".equals(ss.getAttribute("dontdelete"))) {
          m_log.syslog(6, "study " + styiuid + " is locked or not to be deleted: kept");
          return false;
        }
      }
      // The first two arguments name the study; every further one is an object file, so
      // args.size() - 2 is the object count.
      List<String> args = new ArrayList<String>(List.of("-s", styiuid));
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT FNAME, SOPCLUID FROM "
        + IMEnv.getEnv("OBJECTTBL") + " WHERE STYIUID=?");
      ps.setString(1, styiuid);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        boolean report = isReport(rs.getString("SOPCLUID"));
        boolean take = true;
        for (String rule : rules == null ? List.<String>of() : rules) {
          // Only "report" and "!report" are accepted; anything else ends in the catch and gives
          // false, but only once a row is read.
          if (!rule.replace("!", "").equals("report")) throw new IllegalArgumentException("unknown rule " + rule);
          // Rules are ANDed: "report" with "!report" selects nothing, and no rules select every
          // object.
          take &= report != rule.startsWith("!");
        }
        if (take) args.add(rs.getString("FNAME"));
      }
      ps.close();
      // On a nonzero result nothing below runs.
      if (new Dcunreg().run(args.toArray(new String[0])) != 0) return false;
      // Only a partial removal that selected at least one object clears these folders here.
      if (rules != null && args.size() > 2) {
        // the images derived from the removed objects
        Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, styiuid));
        Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.CACHE, styiuid));
      }
      // Once Dcunreg has dropped the study row, because no object is left, its reports and
      // database reference go too.
      if (count("STUDYTBL", styiuid) == 0) {
        ps = IMEnv.getDB().prepareStatement("DELETE FROM " + IMEnv.getEnv("REPORTTBL") + " WHERE STYIUID=?");
        ps.setString(1, styiuid);
        ps.executeUpdate();
        ps.close();
        ReferenceCounter.removeReference("STUDYDB", styiuid, "database");
      }
      m_log.syslog(6, "removed " + (args.size() - 2) + " objects of study " + styiuid
        + (rules == null ? "" : " by the rules " + rules) + (session == null ? "" : " for " + session.regID));
      return true;
    } catch (Exception e) {
      m_log.syslog(3, "removing study " + styiuid + " failed: " + Helper.throwable2String(e));
      return false;
    }
  }

  /**
   * Removes the objects of the study that all the rules select: "report" selects the reports
   * (SR and the private report and dictation objects), "!report" every other object.
   */
  public static boolean partialDelete(String styiuid, IMSession session, List<String> rules)
  {
    // Never forced, so locks and dontdelete still keep the study.
    return removeStudy(styiuid, session, rules, false);
  }

  static boolean isReport(String sopClass)
  {
    return sopClass.startsWith(SR_SOPCLASS_PREFIX) || sopClass.equals(IMEnv.getEnv("PBREPORT_SOPCLASS"))
      || sopClass.equals(IMEnv.getEnv("PBDICTATION_SOPCLASS"));
  }

  static int count(String table, String styiuid) throws Exception
  {
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT count(*) FROM " + IMEnv.getEnv(table)
      + " WHERE STYIUID=?");
    ps.setString(1, styiuid);
    ResultSet rs = ps.executeQuery();
    // count(*) always yields exactly one row.
    rs.next();
    int n = rs.getInt(1);
    ps.close();
    return n;
  }
}
