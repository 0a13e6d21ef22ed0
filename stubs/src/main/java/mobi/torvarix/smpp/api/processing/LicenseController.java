// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: licence (throughput) control of messages.
package mobi.torvarix.smpp.api.processing;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;

/**
 * Decides whether a message is within the licence. Implementations are not thread-safe by themselves: the caller
 * serialises the calls.
 */
public interface LicenseController {

  /** Reads the limits from the global configuration. */
  void init(Properties config) throws Exception;

  /** Counts an incoming message; false if it exceeds the licence (only rejectable messages may be refused). */
  boolean registerIncomingMessage(Message msg, boolean rejectable);

  /** Counts an outgoing message; false if it exceeds the licence (only rejectable messages may be refused). */
  boolean registerOutgoingMessage(Message msg, boolean rejectable);
}
