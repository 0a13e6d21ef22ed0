/*
 * Executor that jumps to a page whose name it reads from a session attribute when execute runs.
 * The attribute's name comes from the jump.attribute.name init parameter. When
 * clear.jump.attribute.flag is set, the attribute is removed after it is read. properties passed
 * to init must not be null.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.Executor;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.Jump;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;
import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;

public class JumpFromAttrExecutor implements Executor{
    private static Logger logger= Logger.getLogger(JumpFromAttrExecutor.class);
    private String jump_attr=null;
    private boolean clear_attribute=false;
	public void init(Properties properties) throws ScenarioInitializationException {

		if (properties.getProperty("jump.attribute.name") == null || 
				properties.getProperty("jump.attribute.name").trim().length() == 0) {
			throw new ScenarioInitializationException("JumpFromAttrExecutor mandatory initParam \"jump.attribute.name\" not specified.");
		}

		this.jump_attr = properties.getProperty("jump.attribute.name").trim();
		// The flag defaults to false when the key is absent.
		this.clear_attribute=PropertyUtils.getBooleanProperty(properties,"clear.jump.attribute.flag",false);
		logger.debug("JumpFromAttrExecutor: jump_attr="+jump_attr+"; clear_attribute="+clear_attribute);

	}

	public ExecutorResponse execute(Session state, Message request) throws ExecutingException {
		// The attribute must hold a String; any other type makes this cast throw
		// ClassCastException.
		String jump_page=(String)state.getAttribute(jump_attr);
        if(jump_page==null)
            throw new ExecutingException("JumpFromAttrExecutor: jump page attribute\""+jump_attr+"\" is null");
		// Removal comes after the null check, so a missing attribute throws without changing the
		// session.
		if (this.clear_attribute)
			state.removeAttribute(this.jump_attr);
		return new ExecutorResponse(new Jump(jump_page,null));
	}

}
