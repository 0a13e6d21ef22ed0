/*
 * Signals that no scenario was found, tagged with ScenarioError.SCENARIO_NOT_FOUND so that
 * trackers can record its code.
 */
package mobi.torvarix.smpp.appgw.session;

import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioError;

/**
 * Scenario was not found
 */
public class ScenarioNotFoundException extends ExecutingException
{
    public ScenarioNotFoundException(String msg)
    {
        super(ScenarioError.SCENARIO_NOT_FOUND, msg);
    }
}
