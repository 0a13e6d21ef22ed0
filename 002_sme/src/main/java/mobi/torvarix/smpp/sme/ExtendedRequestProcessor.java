/*
 * Adds one method that passes an incoming queue and an SMPP client to a request processor.
 */
package mobi.torvarix.smpp.sme;

import mobi.torvarix.smpp.api.SmppClient;
import mobi.torvarix.smpp.api.processing.IncomingQueue;

public interface ExtendedRequestProcessor extends RequestProcessor {
  public void setEnvironment(IncomingQueue queue, SmppClient client);
}
