/*
 * Executor that always returns the same jump, whatever the session or request. The jump is built
 * once by init from jump.page and the optional jump.data. init must run before execute; otherwise
 * execute wraps a null jump.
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

/**
 * Класс эскзекьютора, предназначеннного исключительно для переходов
 * на заданную сцену с заданными настройками.
 * Необходимые конфигурационные параметры:
 * jump.page, jump.data
 *
 */
public class JumpExecutor implements Executor {

	private Jump jump = null;
	
	public void init(Properties properties) 
	throws ScenarioInitializationException {

		if (properties == null) {
			throw new ScenarioInitializationException("JumpExecutor could not be initialized with NULL properties.");
		}
		
		if (properties.getProperty("jump.page") == null || 
				properties.getProperty("jump.page").trim().length() == 0) {
			throw new ScenarioInitializationException("JumpExecutor mandatory initParam \"jump.page\" not specified.");
		}
		
		// Both values are trimmed, and jump.data stays null when absent. For example, jump.page "
		// page2 " with no jump.data gives Jump("page2", null).
		this.jump = new Jump(properties.getProperty("jump.page").trim(), properties.getProperty("jump.data") == null ?
				null : properties.getProperty("jump.data").trim());
	}

	public ExecutorResponse execute(Session state, Message request)
			throws ExecutingException {
		return new ExecutorResponse(jump);
	}
}
