// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: a malformed address string.
package mobi.torvarix.smpp.api.pdu.data;

import mobi.torvarix.smpp.api.SmppException;

/**
 * Thrown when a string is not a valid {@link Address}.
 */
public class InvalidAddressFormatException extends SmppException {

  private static final long serialVersionUID = 1L;

  public InvalidAddressFormatException(String message) {
    super(message);
  }
}
