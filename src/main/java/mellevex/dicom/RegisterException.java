package mellevex.dicom;

import mellevex.util.Syslog;

/**
 * A registration that stopped, with its code: 0 is a harmless skip (the message is logged as
 * info), any other code an error (logged as err).
 */
public class RegisterException extends Exception {

  int m_errorCode;

  public RegisterException(int code) {
    // This form logs nothing.
    super("registration stopped with code " + code);
    m_errorCode = code;
  }

  /** Also writes msg to log. */
  public RegisterException(int code, Syslog log, String msg) {
    super(msg);
    m_errorCode = code;
    // Logged when constructed, so once per object, whether or not it is thrown.
    log.syslog(code == 0 ? RegisterDicomFile.LOG_INFO : RegisterDicomFile.LOG_ERR, msg);
  }

  public int getErrorCode() {
    return m_errorCode;
  }
}
