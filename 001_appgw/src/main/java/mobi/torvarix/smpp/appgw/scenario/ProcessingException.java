package mobi.torvarix.smpp.appgw.scenario;

/**
 * При выполнении сценария возникла ошибка.
 */
public class ProcessingException extends Exception {

  // выполнение на этой странице сценария и (или) обработка ее следствий
  // привела к ошибке
  private int errorCode;

  /**
   * The error code is kept apart from the message. Without a message argument, getMessage is null,
   * or the cause's toString when only a cause is given.
   */
  public ProcessingException(int errorCode) {
    this.errorCode = errorCode;
  }

  public ProcessingException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }
  public ProcessingException(String message, Throwable th, int errorCode) {
    super(message, th);
    this.errorCode = errorCode;
  }

  public ProcessingException(Throwable th, int errorCode) {
    super(th);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
