// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: the queue incoming PDUs are handed to.
package mobi.torvarix.smpp.api.processing;

import mobi.torvarix.smpp.api.pdu.PDU;

/**
 * A queue for incoming PDUs waiting to be processed.
 */
public interface IncomingQueue {

  /**
   * Queues a PDU.
   * @param rejectable true if the PDU may be refused (a new USSD session), false if it must be taken
   * @throws QueueException if the PDU is refused; its status is the one to answer the request with
   */
  void add(PDU pdu, boolean rejectable) throws QueueException;
}
