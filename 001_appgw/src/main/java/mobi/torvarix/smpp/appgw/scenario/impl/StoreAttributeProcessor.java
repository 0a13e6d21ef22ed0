/*
 * Sets one session attribute by looking up the incoming message text in the init properties, so a
 * reply is mapped to a configured value. init needs a non-blank attribute.name; with 1=yes
 * configured, a message " 1 " stores "yes", while an unmapped text leaves the attribute absent.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioStateProcessor;
import mobi.torvarix.smpp.appgw.session.Session;

public class StoreAttributeProcessor implements ScenarioStateProcessor {
  private Properties properties = null;

  public StoreAttributeProcessor() {
  }

  public void init(Properties p) throws ScenarioInitializationException {
    if (p == null)
      throw new ScenarioInitializationException("StoreAttributeProcessor could not be initialized with NULL properties.");
    if (p.getProperty("attribute.name") == null || p.getProperty("attribute.name").trim().length() == 0)
      throw new ScenarioInitializationException("StoreAttributeProcessor mandatory initParam \"attribute.name\" not specified.");

    properties = p;
  }

  public void process(Session state, Message request) throws ProcessingException {
    // Removing first means a value from an earlier reply never survives an unmatched one.
    state.removeAttribute(properties.getProperty("attribute.name").trim());
    if (properties.getProperty(request.getMessage().trim()) != null)
      state.setAttribute(properties.getProperty("attribute.name").trim(), properties.getProperty(request.getMessage().trim()).trim());
  }
}
