/*
 * Contract for a message limiter: configure it once from a named file, then check each message.
 */
package mobi.torvarix.smpp.sme.traffic;

import mobi.torvarix.smpp.api.pdu.Message;

public interface TrafficController {

  public void init(String configFileName) throws IllegalArgumentException;

  public TrafficControllerCheckResponse checkMessage(Message message);

}
