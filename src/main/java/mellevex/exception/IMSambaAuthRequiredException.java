package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * Tells the page that the SMB share (null for the host itself) refused the login, so the user
 * must be asked for a user name and password.
 */
public class IMSambaAuthRequiredException extends IMException {

  String m_share;
  IMSession m_session;

  public IMSambaAuthRequiredException(String share, IMSession session) {
    // A null share gives just "Authentication required"; otherwise " for " and the share follow.
    super("Authentication required" + (share == null ? "" : " for " + share));
    m_share = share;
    m_session = session;
  }

  public String getShare() {
    return m_share;
  }
}
