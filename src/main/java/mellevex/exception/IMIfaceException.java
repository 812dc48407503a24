package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * An error of a machine-interface page; the session is the one the page answers through.
 */
public class IMIfaceException extends IMException {

  IMSession m_session;

  public IMIfaceException(IMSession session, String message) {
    super(message);
    m_session = session;
  }

  public IMSession getSession() {
    return m_session;
  }
}
