/*
 * Parses a list of name=value pairs once at init and copies all of them into the session on each
 * process call. Pairs are split by a one-character delimiter, ';' unless the delimeter property
 * overrides it, and either side may carry an (Integer) prefix to be stored as an Integer.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioStateProcessor;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class StoreMultipleAttributesProcessor implements ScenarioStateProcessor {
  private static Logger logger = Logger.getLogger(StoreMultipleAttributesProcessor.class);

  private Map<Object, Object> attributes;
  private String delimeter = ";";

  public StoreMultipleAttributesProcessor() {
  }

  public void init(Properties properties) throws ScenarioInitializationException {
    String s = properties.getProperty("delimeter");
    if (s != null) {
      // Only the trimmed length is checked; the untrimmed string is what the tokenizer gets, and
      // StringTokenizer treats each of its characters as a separator.
      if (s.trim().length() != 1) {
        throw new ScenarioInitializationException("StoreMultipleAttributeProcessor wrong delimeter value");
      } else {
        delimeter = s;
      }
    }
    s = properties.getProperty("attributes");
    if (s == null || s.trim().length() == 0) {
      throw new ScenarioInitializationException("StoreMultipleAttributeProcessor mandatory initParam \"attributes\" not specified");
    }
    // Empty tokens are skipped, so "a=1;;b=2" yields two pairs and a trailing delimiter adds
    // nothing.
    StringTokenizer st = new StringTokenizer(s.trim(),delimeter);
    String pair, name, value;
    int equalsIndex;
    attributes = new HashMap<>(1);
    while (st.hasMoreTokens()) {
      pair = st.nextToken();
      equalsIndex = pair.indexOf('=');
      if (equalsIndex == -1) {
        throw new ScenarioInitializationException("StoreMultipleAttributeProcessor wrong \"attributes\" value");
      }
      // The split is at the first '=' only, so "a=b=c" gives name "a" and value "b=c"; the
      // post-increment moves the index past '='.
      name = pair.substring(0,equalsIndex++).trim();
      value = pair.substring(equalsIndex,pair.length()).trim();
      if (name.length() == 0 || value.length() == 0) {
        throw new ScenarioInitializationException("StoreMultipleAttributeProcessor wrong \"attributes\" value");
      }
      if (logger.isDebugEnabled()) {
        logger.debug("StoreMultipleAttributeProcessor "+name+'='+value);
      }
      Object storedName = name, storedValue = value;

      if (name.startsWith("(Integer)")) {
        name = name.substring("(Integer)".length()).trim();
        if (name.length() == 0)
          throw new ScenarioInitializationException("StoreMultipleAttributeProcessor wrong \"attributes\" value");
        // Example: "(Integer)7=(Integer)42" stores key 7 and value 42 as Integers; a non-numeric
        // rest throws NumberFormatException straight out of init.
        storedName = Integer.valueOf(name);
      }
      if (value.startsWith("(Integer)")) {
        value = value.substring("(Integer)".length()).trim();
        if (value.length() == 0)
          throw new ScenarioInitializationException("StoreMultipleAttributeProcessor wrong \"attributes\" value");
        storedValue = Integer.valueOf(value);
      }
      // A repeated name replaces the earlier value, so the last pair wins.
      attributes.put(storedName, storedValue);
    }
  }

  public void process(Session state, Message request) throws ProcessingException {
    for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
      // Existing session values under the same keys are overwritten, in the map's unspecified
      // order.
      state.setAttribute(entry.getKey(), entry.getValue());
    }
  }
}
