package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.util.Syslog;

/**
 * STAND-IN for the synchroniser that copies a study's database rows to the parent database of a
 * parent-DB-only setup; that program is not part of this one. It only logs the request
 * (facility $LOG_FACILITY, ident StudySynchronizer).
 */
public class StudySynchronizer {

  /**
   * Asks for the study to be synchronised.
   *
   * @param flag passed by the callers (false on registration); the stand-in ignores it
   */
  public static void startTask(String studyUid, boolean flag) {
    new Syslog("StudySynchronizer", 0, IMEnv.getEnv("LOG_FACILITY"))
      .syslog(6, "STAND-IN: study " + studyUid + " would be synchronised with the parent database");
  }
}
