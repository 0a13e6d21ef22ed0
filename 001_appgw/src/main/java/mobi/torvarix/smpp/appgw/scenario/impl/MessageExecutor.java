/*
 * Executor that answers with text built by MessageFormat from a configured pattern, with
 * placeholder {0} filled by the value of one session attribute. init must run first to set the
 * attribute name.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.text.MessageFormat;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.InitializationException;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.Executor;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;

public class MessageExecutor implements Executor
{

  private String attributeName;

  private String messagePattern = "{0}";


  public void init(Properties config) throws ScenarioInitializationException
  {
    attributeName = config.getProperty("message.attribute.name", "");

    if (attributeName.length() == 0)
      throw new ScenarioInitializationException("Mandatory config parameter \"message.attribute.name\" is missed!");

    // The pattern defaults to "{0}", which outputs the attribute value alone. Pattern "Balance:
    // {0}" with attribute value 15 gives "Balance: 15".
    messagePattern = config.getProperty("message.pattern", messagePattern);

    // Only an explicitly empty message.pattern reaches this check, and it throws
    // InitializationException rather than ScenarioInitializationException.
    if (messagePattern.length() == 0)
      throw new InitializationException("Mandatory config parameter \"message.pattern\" is missed!");
  }

  public ExecutorResponse execute(Session state, Message request) throws ExecutingException
  {
    // The value is passed as a single argument, so a missing attribute is formatted as the text
    // "null".
    return new ExecutorResponse(false, new String[]{MessageFormat.format(messagePattern, state.getAttribute(attributeName))});
  }
}
