package mobi.torvarix.smpp.sme;

/**
 * Raised by a request processor that could not process a request.
 */
public class RequestProcessingException extends Exception {

  public RequestProcessingException(String message) {
    super(message);
  }
  public RequestProcessingException(String message, Throwable th) {
    super(message, th);
  }
  public RequestProcessingException(Throwable th) {
    super(th);
  }
}
