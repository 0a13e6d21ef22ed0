package mobi.torvarix.smpp.sme;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;

/**
 *
 * Implements all logic of processing messages.
 * Use {@link Sme} to run request processor.
 *
 */
public interface RequestProcessor  {

  public void init(String name, Properties config) throws InitializationException;
  
  /**
   * The shown implementations load this name as a classpath resource and then call the Properties
   * variant.
   */
  public void init(String name, String configFileName) throws InitializationException;

  public String getName();

  /**
   * Processes request message and returns response
   * @param request
   * @return response
   * @throws RequestProcessingException
   */
  public Response process(Message request) throws RequestProcessingException;

  /**
   * Shutdown request processor.
   */
  public void shutdwon();

}
