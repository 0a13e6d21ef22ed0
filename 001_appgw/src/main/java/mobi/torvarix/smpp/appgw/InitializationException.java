package mobi.torvarix.smpp.appgw;

/**
 * Raised when a part of the gateway can't be set up from its configuration. It is unchecked:
 * several callers throw it from methods that do not declare it.
 */
public class InitializationException extends RuntimeException {

  public InitializationException(String message) {
    super(message);
  }

  public InitializationException(String message, Throwable th) {
    super(message, th);
  }
}
