// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: one SMPP connection as seen by a state listener.
package mobi.torvarix.smpp.api;

/**
 * One SMPP connection (connector) of the client.
 */
public interface Session {

  /** The connector name. */
  String getName();
}
