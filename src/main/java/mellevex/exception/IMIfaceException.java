package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * An error of a machine-interface page, which the page answers through its session.
 */
public class IMIfaceException extends IMException {

  public IMIfaceException(IMSession session, String message) {
    super(message);
  }
}
