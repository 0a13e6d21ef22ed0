// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: the callback for incoming PDUs.
package mobi.torvarix.smpp.api;

import mobi.torvarix.smpp.api.pdu.PDU;

/**
 * Receives every incoming PDU: requests (deliver_sm, data_sm) and the responses to the client's own submits.
 */
public interface PDUListener {

  /** Handles one PDU; false means the listener did not deal with it. */
  boolean handlePDU(PDU pdu);
}
