package mobi.torvarix.smpp.sme;

/**
 * Raised when a part of the SME can't be set up from its configuration. It is unchecked: several
 * callers throw it from methods that do not declare it.
 */
public class InitializationException extends RuntimeException {

  public InitializationException(String message) {
    super(message);
  }

  public InitializationException(String message, Throwable th) {
    super(message, th);
  }
}
