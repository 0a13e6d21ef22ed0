/*
 * Gives a session a default language value before the scenario runs, when its language attribute
 * is unset. session.language.variable is mandatory and default.language is optional. Without a
 * default, process changes nothing. process always returns null.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessor;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessorResponse;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class SetLanguageScenarioPreProcessor implements ScenarioPreProcessor
{
  private static Logger logger = Logger.getLogger(SetLanguageScenarioPreProcessor.class);

  private String default_language = null;
  private String session_language_variable = null;

  public void init(Properties initProperties) throws ScenarioInitializationException {
    default_language = initProperties.getProperty("default.language");
    session_language_variable = initProperties.getProperty("session.language.variable");
    if(session_language_variable == null) {
      throw new ScenarioInitializationException("Mandatory init parameter \"session.language.variable\" not specified.");
    }
  }

  public ScenarioPreProcessorResponse process(Session state, Message request) throws ScenarioPreProcessingException {
    // An existing value is never overwritten, even when it differs from the default.
    if(state.getAttribute(session_language_variable) == null && default_language != null) {
      state.setAttribute(session_language_variable, default_language);
      if(logger.isDebugEnabled()) logger.debug("Abonent "+state.getAbonent()+" has not language in session variable: '"+session_language_variable+"'. Set default: '"+default_language+"'.");
    }
    return null;
  }
}
