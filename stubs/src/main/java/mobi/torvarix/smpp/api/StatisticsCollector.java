// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: sink for per-message statistics.
package mobi.torvarix.smpp.api;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;

/**
 * Records incoming and outgoing messages and errors.
 */
public interface StatisticsCollector {

  void init(String configFile, String prefix) throws SmppException;

  void init(Properties config, String prefix) throws SmppException;

  void registerInMessage(Message msg) throws SmppException;

  void registerOutMessage(Message msg) throws SmppException;

  void registerErrMessage(String message, Throwable error) throws SmppException;

  void shutdown() throws SmppException;
}
