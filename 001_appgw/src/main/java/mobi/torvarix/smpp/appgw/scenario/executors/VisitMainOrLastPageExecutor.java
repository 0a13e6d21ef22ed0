/*
 * Sends the session to the page id stored under the "lastPage" session attribute, or to
 * "MAIN_PAGE" when it is absent. It follows the same steps as ErrorPageExecutor except for the
 * attribute key.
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

public class VisitMainOrLastPageExecutor implements Executor {

    private static Logger logger = Logger.getLogger(VisitMainOrLastPageExecutor.class);

    @Override
    public void init(Properties initProperties) throws ScenarioInitializationException {
    }

    @Override
    public ExecutorResponse execute(Session state, Message request) throws ExecutingException {
        // Only this key differs from ErrorPageExecutor; previous-step attributes are restored only
        // when it is set.
        Object lastPageFromAttr = state.getAttribute("lastPage");
        if (lastPageFromAttr != null) {
            String attr = state.useAttributesFromPreviousStep();
            if (logger.isDebugEnabled()) {
                logger.debug("VisitMainOrLastPageExecutor: use attributes " + attr);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("VisitMainOrLastPageExecutor: last page from session data attr: " + lastPageFromAttr);
            }
            // The jump for a stored page passes null as its second argument, while the MAIN_PAGE
            // fallback passes an empty string.
            return new ExecutorResponse(new Jump(lastPageFromAttr.toString(), null));
        } else {
            return new ExecutorResponse(new Jump("MAIN_PAGE", ""));
        }
    }

}
