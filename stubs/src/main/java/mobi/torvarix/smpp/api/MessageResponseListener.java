// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: callback for the response to one submitted message.
package mobi.torvarix.smpp.api;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.Response;

/**
 * Told about the response to a submitted message. It is found on the original message's appInfo under "MSGSBLS".
 */
public interface MessageResponseListener {

  /**
   * @param original the message that was submitted
   * @param response its response
   * @param lastAttempt true if the client will not submit the message again
   */
  void responseReceived(Message original, Response response, boolean lastAttempt);
}
