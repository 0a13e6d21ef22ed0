/*
 * Signals that addSession refused a new key because the map held the maximum number of sessions,
 * carrying MAX_SESSIONS_QUANTITY_REACHED.
 */
package mobi.torvarix.smpp.appgw.session;

import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioError;

public class SessionsOverflowException extends ExecutingException
{
	public SessionsOverflowException(String message)
	{
		super(ScenarioError.MAX_SESSIONS_QUANTITY_REACHED, message);
	}
}
