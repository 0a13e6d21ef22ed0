/*
 * Redirects the session to the page id stored under the "lastPageForErrorSupport" session
 * attribute, or to "MAIN_PAGE" when no such attribute is set.
 */
package mobi.torvarix.smpp.appgw.scenario.executors;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.Executor;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.Jump;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class ErrorPageExecutor implements Executor {

    private static Logger logger = Logger.getLogger(ErrorPageExecutor.class);

    /**
     * Needs no configuration, so the properties are ignored.
     */
    @Override
    public void init(Properties initProperties) throws ScenarioInitializationException {

    }

    @Override
    public ExecutorResponse execute(Session state, Message request) throws ExecutingException {
        Object lastPageFromAttr = state.getAttribute("lastPageForErrorSupport");
        if (lastPageFromAttr != null) {
            // Called only when a stored page exists and before the jump is built; its return value
            // is used only for debug logging.
            String attr = state.useAttributesFromPreviousStep();
            if (logger.isDebugEnabled()) {
                logger.debug("ErrorPageExecutor: use attributes " + attr);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("ErrorPageExecutor: last page from session data attr: " + lastPageFromAttr);
            }
            // toString() turns the stored attribute object into the target page id.
            return new ExecutorResponse(new Jump(lastPageFromAttr.toString(), null));
        } else {
            return new ExecutorResponse(new Jump("MAIN_PAGE", ""));
        }
    }
}
