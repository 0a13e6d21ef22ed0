// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: notifications about SMPP connection state.
package mobi.torvarix.smpp.api;

/**
 * Told by the SMPP client when a connection is opened, bound, unbound or closed.
 */
public interface SmppSessionStateListener {

  /** Asked after a connection is lost: true to reconnect it. */
  boolean isReconnectRequired();

  /** The TCP connection is open. */
  void sessionConnected(Session session);

  /** The TCP connection is closed. */
  void sessionDisconnected(Session session);

  /** The session is bound. */
  boolean sessionBound(Session session);

  /** The session is no longer bound. */
  boolean sessionUnbound(Session session);
}
