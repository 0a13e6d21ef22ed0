// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: the general checked api failure.
package mobi.torvarix.smpp.api;

/**
 * A failure reported by the SMPP api.
 */
public class SmppException extends Exception {

  private static final long serialVersionUID = 1L;

  public SmppException(String message) {
    super(message);
  }

  public SmppException(String message, Throwable cause) {
    super(message, cause);
  }
}
