package mellevex.exception;

/**
 * An error that a page shows as an error page: the message, the page (or tab) it happened on,
 * the page title and the URL of the Back button.
 */
public class IMGeneralException extends IMException {

  String m_page;
  String m_title;
  String m_back;

  public IMGeneralException(String message, String page, String title, String back) {
    super(message);
    m_page = page;
    m_title = title;
    m_back = back;
  }

  public String getPage() {
    return m_page;
  }

  public String getTitle() {
    return m_title;
  }

  public String getBack() {
    return m_back;
  }
}
