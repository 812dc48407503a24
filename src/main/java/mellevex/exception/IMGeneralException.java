package mellevex.exception;

/**
 * An error that a page shows as an error page: the message with its title. The page (or tab) it
 * happened on and the URL of the Back button are given by the callers too.
 */
public class IMGeneralException extends IMException {

  String m_title;

  public IMGeneralException(String message, String page, String title, String back) {
    super(message);
    m_title = title;
  }

  public String getTitle() {
    return m_title;
  }
}
