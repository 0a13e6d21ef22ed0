/*
 * Stores one fixed attribute value in the session on each process call, typed by attribute.type.
 * init requires non-blank attribute.name and attribute.value and, for type Integer, checks that
 * the value parses, so process does not hit a bad Integer. Boolean gives true only for "true" in
 * any case, Integer parses the untrimmed value, and any other or absent type stores the trimmed
 * string.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioStateProcessor;
import mobi.torvarix.smpp.appgw.session.Session;

public class StoreStaticAttributeProcessor implements ScenarioStateProcessor {
  private Properties properties = null;

  public StoreStaticAttributeProcessor() {
  }

  public void init(Properties p) throws ScenarioInitializationException {
    if (p == null)
      throw new ScenarioInitializationException("StoreAttributeProcessor could not be initialized with NULL properties.");
    if (p.getProperty("attribute.name") == null || p.getProperty("attribute.name").trim().length() == 0)
      throw new ScenarioInitializationException("StoreAttributeProcessor mandatory initParam \"attribute.name\" not specified.");
    if (p.getProperty("attribute.value") == null || p.getProperty("attribute.value").trim().length() == 0)
      throw new ScenarioInitializationException("StoreAttributeProcessor mandatory initParam \"attribute.value\" not specified.");
    if ("Integer".equalsIgnoreCase(p.getProperty("attribute.type"))) {
      try {
        // The result is discarded; the parse only validates, and a value with surrounding blanks
        // such as " 5" fails here as well.
        new Integer(p.getProperty("attribute.value"));
      } catch (NumberFormatException e) {
        throw new ScenarioInitializationException("Invalid Integer: " + p.getProperty("attribute.value"), e);
      }
    }

    properties = p;
  }

  public void process(Session state, Message request) throws ProcessingException {
    final String type = properties.getProperty("attribute.type");
    final String value = properties.getProperty("attribute.value");

    Object attribute = null;
    if (type != null) {
      if ("Boolean".equalsIgnoreCase(type)) {
        // Anything other than "true", ignoring case, becomes false; for example "yes" stores
        // Boolean false.
        attribute = Boolean.valueOf(value);
      }

      if ("Integer".equalsIgnoreCase(type)) {
        try {
          attribute = new Integer(value);
        } catch (NumberFormatException e) {
          throw new ProcessingException(new StringBuilder(256).append("Invalid Integer attribute: ").append(value).toString(), e, 0);
        }
      }
    }
    // Reached for no type or an unrecognised one such as "Long".
    if (attribute == null) {
      attribute = value.trim();
    }
    state.setAttribute(properties.getProperty("attribute.name").trim(), attribute);
  }
}
