/*
 * Saves the trimmed user answer into a session attribute, or removes that attribute when the
 * answer is empty or appears in ignore.list. init requires both params to be present and not
 * blank, and keeps the Properties. process rereads and trims those params on every call.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioStateProcessor;
import mobi.torvarix.smpp.appgw.session.Session;

public class StoreAnswerInSessionProcessor implements ScenarioStateProcessor
{
  private Properties properties = null;

  public void init(Properties properties) throws ScenarioInitializationException {
    if(properties == null)
      throw new ScenarioInitializationException("StoreAnswerInSessionProcessor could not be initialized with NULL properties.");

    if(properties.getProperty("attribute.name") == null || properties.getProperty("attribute.name").trim().length() == 0)
      throw new ScenarioInitializationException("StoreAnswerInSessionProcessor mandatory initParam \"attribute.name\" not specified.");

    if(properties.getProperty("ignore.list") == null || properties.getProperty("ignore.list").trim().length() == 0)
      throw new ScenarioInitializationException("StoreAnswerInSessionProcessor mandatory initParam \"ignore.list\" not specified.");

    this.properties = properties;
  }

  public void process(Session state, Message request) throws ProcessingException {
    String messageString = request.getMessage().trim();
    // The ignore check is a substring search in the raw ignore.list string, without splitting. For
    // example, with "0,9" the answers "0", "9", "," and "0,9" are all ignored.
    if(messageString.length() > 0 && properties.getProperty("ignore.list").trim().indexOf(messageString) == -1) {
      state.setAttribute(properties.getProperty("attribute.name").trim(), messageString);
    } else {
      // Removing the attribute keeps an answer stored by an earlier request from remaining after
      // an ignored or empty one.
      state.removeAttribute(properties.getProperty("attribute.name").trim());
    }
  }
}
