package mellevex.exception;

/**
 * Base of the application's checked exceptions; only the message is carried.
 */
public class IMException extends Exception {

  public IMException(String message) {
    super(message);
  }
}
