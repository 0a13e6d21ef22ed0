/*
 * Sends outgoing messages, possibly throwing SmppException.
 */
package mobi.torvarix.smpp.sme;

import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.pdu.Message;

public interface OutgoingQueue {
  public void send(Message aMsg) throws SmppException;
}
