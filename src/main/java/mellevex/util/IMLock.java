package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.File;
import java.util.Properties;

/**
 * Study locks held by users: the file $VAR/studylocks/&lt;study&gt;.lock holds the
 * regID of the owner.
 */
public class IMLock
{
  /**
   * Operates on the lock of a study for the session's user (regID).
   * <ul>
   * <li>IsLocked: "IMLock"=OK (and "Owner") when another user holds the lock.</li>
   * <li>Unlock: removes the user's own lock; "IMLock"=OK unless another user holds it.</li>
   * <li>Break: takes the lock whoever holds it; "IMLock"=OK when done.</li>
   * </ul>
   *
   * @param result receives "IMLock"=OK on success
   * @return a message on the lock state (always set when Break succeeds), or null
   */
  public static String lockStudy(IMSession session, String study, String op, Properties result)
  {
    String user = session.regID;
    // study becomes part of a file path, so it is checked first.
    if (!RepositoryHandler.isPlainName(study) || user == null) return "Bad study or no user.";
    String path = IMEnv.getEnv("VAR") + "/studylocks/" + study + ".lock";
    String owner = readOwner(path);
    // other is false both when there is no lock and when the user holds it.
    boolean other = owner != null && !owner.equals(user);

    if ("IsLocked".equals(op)) {
      // Returns null without "IMLock" also when the user holds the lock.
      if (!other) return null;
      result.setProperty("IMLock", "OK");
      result.setProperty("Owner", owner);
      return "The study is locked by " + owner + ".";
    }
    if ("Unlock".equals(op)) {
      if (other) return "The study is locked by " + owner + ".";
      // Nothing is deleted when there is no lock; the result is still OK.
      if (owner != null) Helper.writeTextFile(path, null);
      result.setProperty("IMLock", "OK");
      return null;
    }
    if ("Break".equals(op)) {
      // Break writes the user without checking the current owner.
      new File(path).getParentFile().mkdirs();
      if (!Helper.writeTextFile(path, user)) return "The study could not be locked.";
      result.setProperty("IMLock", "OK");
      return "The study is locked by " + user
        + (other ? " (the lock of " + owner + " was broken)." : ".");
    }
    return "Unknown lock operation: " + op;
  }

  /** The owner in a lock file, or null when there is no lock. */
  static String readOwner(String path)
  {
    String owner = Helper.readTextFile(path);
    if (owner == null) return null;
    owner = owner.trim();
    // A blank file counts as no lock.
    return (owner.length() == 0) ? null : owner;
  }
}
