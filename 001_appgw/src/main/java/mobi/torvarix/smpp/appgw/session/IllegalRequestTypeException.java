/*
 * Signals a request of an unsupported type, tagged with ScenarioError.INVALID_REQUEST_TYPE so that
 * trackers can record its code.
 */
package mobi.torvarix.smpp.appgw.session;

import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioError;

/**
 * Invalid request type exception
 */
public class IllegalRequestTypeException extends ExecutingException
{
    public IllegalRequestTypeException(String msg)
    {
        super(ScenarioError.INVALID_REQUEST_TYPE, msg);
    }
}
