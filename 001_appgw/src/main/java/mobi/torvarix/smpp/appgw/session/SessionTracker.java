/*
 * Contract for a component that records request outcomes: init from properties, one track call for
 * a scenario response and one for an execution error, and shutdown.
 */
package mobi.torvarix.smpp.appgw.session;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.InitializationException;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;

public interface SessionTracker
{
	void init(Properties config) throws InitializationException;
	void track(Message request, Session session, String currentPage, ExecutorResponse response);
	void track(Message request, Session session, String currentPage, ExecutingException error);
	void shutdown();
}
