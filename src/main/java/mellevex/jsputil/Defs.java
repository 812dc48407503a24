package mellevex.jsputil;

import mellevex.imsession.IMSession;

/**
 * Who acts in a page request: the logged-in user, or the user given.
 */
public class Defs
{
  IMSession m_sess;
  String m_user;

  /**
   * @param user the acting user, null for the session's one
   */
  public Defs(IMSession sess, String user)
  {
    m_sess = sess;
    m_user = user;
  }

  /** The acting user, as named in the logs. */
  public String getUser()
  {
    // Without a given user this is the login ID (regID). getFilterUser uses the profile user
    // instead, and the two may differ.
    return m_user != null ? m_user : m_sess.regID;
  }

  /** The user whose saved lists and filters apply. */
  public String getFilterUser()
  {
    return m_user != null ? m_user : m_sess.getProfileUser();
  }
}
