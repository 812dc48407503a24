package mellevex.exception;

/**
 * Thrown when a request names a saved context (cContext) that no longer exists.
 */
public class IMContextException extends IMException {

  public IMContextException(String message) {
    super(message);
  }
}
