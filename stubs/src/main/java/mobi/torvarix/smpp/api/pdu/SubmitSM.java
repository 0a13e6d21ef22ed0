// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: an outgoing submit_sm.
package mobi.torvarix.smpp.api.pdu;

/**
 * An outgoing short message (submit_sm). A new one has empty addresses, GSM 7-bit encoding, no text, no USSD
 * operation and the default messaging mode.
 */
public class SubmitSM extends Message {

  public SubmitSM() {
    super("submit_sm");
  }
}
