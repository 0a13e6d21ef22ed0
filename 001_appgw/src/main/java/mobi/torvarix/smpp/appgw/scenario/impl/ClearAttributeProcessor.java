/*
 * State processor that removes one session attribute on every request it processes. The attribute
 * name comes from the attribute.name init parameter. init must run first, because process reads
 * the name from the Properties that init stores.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioStateProcessor;
import mobi.torvarix.smpp.appgw.session.Session;

public class ClearAttributeProcessor implements ScenarioStateProcessor {

	private Properties properties = null;
	
	public void init(final Properties properties) 
	throws ScenarioInitializationException {
		if (properties == null) {
			throw new ScenarioInitializationException("ClearAttributeProcessor could not be initialized with NULL properties.");
		}
		// Missing or whitespace-only names are rejected. The name is never trimmed afterwards, so
		// surrounding spaces stay part of the key that process removes.
		if (properties.getProperty("attribute.name") == null ||
				properties.getProperty("attribute.name").trim().length() == 0) {
			throw new ScenarioInitializationException("ClearAttributeProcessor mandatory initParam \"attribute.name\" not specified.");
		}
		
		this.properties = properties;
	}
	
	public void process(Session data, Message request) 
	throws ProcessingException {
		data.removeAttribute(this.properties.getProperty("attribute.name"));
	}
}
