package mobi.torvarix.smpp.appgw.scenario;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.session.Session;

/**
 * Shared contract for request, page and scenario processors. Pre-processor failures abort
 * execution, while post-processor failures are only logged.
 */
public interface ScenarioStateProcessor {
  /**
   * Initialization of scenario pre-/post-processor
   * @param properties - Scenario pre-processor properties.
   * @throws ScenarioInitializationException - In case of invalid properties.
   */
  public void init(Properties properties) throws ScenarioInitializationException;

  /**
   * Processing (pre-processing or post-processing).
   * @param session - Session instance.
   * @param request - Request from abonent (the last one).
   * @throws ProcessingException - In case of exception.
   */
  public void process(Session session, Message request) throws ProcessingException;
}
