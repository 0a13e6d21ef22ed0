// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: the multi-connection SMPP client (shell).
package mobi.torvarix.smpp.api;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.PDU;

import org.apache.log4j.Logger;

/**
 * SMPP client with one connection per configured connector: binds, routes and sends messages and responses, and
 * hands every incoming PDU to a {@link PDUListener}.
 * <p>
 * COMPILE-ONLY SHELL for now: it holds its collaborators but has no connection; the real client (on jsmpp) comes
 * with the next issue. It uses the wire hooks of Message/Response/Address (see Message).
 */
public class SmppClient {

  static Logger logger = Logger.getLogger(SmppClient.class);

  private final Properties config;
  private final PDUListener listener;
  private SmppSessionStateListener stateListener;

  /** Reads the configuration; does not connect yet. */
  public SmppClient(Properties config, PDUListener listener) throws SmppException {
    this.config = config;
    this.listener = listener;
    // real body: next issue
  }

  /** Starts connecting and binding all connectors. */
  public void start() {
    // real body: next issue
    logger.warn("SmppClient is not written yet: no connection is opened.");
  }

  /** Unbinds and closes all connections. */
  public void shutdown() {
    // real body: next issue
  }

  public void setStateListener(SmppSessionStateListener stateListener) {
    this.stateListener = stateListener;
  }

  /** Sends a message (and the rest of its "nextInSeq" chain) or a response. */
  public void send(PDU pdu) throws SmppException {
    // real body: next issue
    throw new SmppException("SmppClient is not written yet: cannot send " + pdu.getType());
  }

  /** The connector a message would go through, null if none. */
  public String lookupConnection(Message msg) {
    // real body: next issue
    return null;
  }
}
