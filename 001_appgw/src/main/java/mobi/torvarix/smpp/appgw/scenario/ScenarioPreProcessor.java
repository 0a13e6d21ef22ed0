package mobi.torvarix.smpp.appgw.scenario;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.session.Session;

/**
 * Called only for sessions without a current page. Its response decides whether the scenario runs
 * and how its message combines with the page output.
 */
public interface ScenarioPreProcessor {
  /**
   * Initialization.
   * @param properties - Scenario pre-processor properties.
   * @throws ScenarioInitializationException - In case of invalid properties.
   */
  public void init(Properties properties)  throws ScenarioInitializationException;

  /**
   * Pre-processing (before scenario processing).
   * @param session - Session instance.
   * @param request - Request from abonent (the last one).
   * @return - Response for abonent.
   * @throws ScenarioPreProcessingException - In case of exception.
   */
  public ScenarioPreProcessorResponse process(Session session, Message request)
      throws ScenarioPreProcessingException;
}
