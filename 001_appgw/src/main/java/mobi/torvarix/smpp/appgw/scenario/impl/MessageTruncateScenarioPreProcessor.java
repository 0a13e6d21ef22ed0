/*
 * Pre-processor that sends any non-empty incoming message to a target page by setting the session
 * page, unless it is configured to pass messages through. Empty messages go on unchanged. process
 * returns null on every path, so the page change is its only effect.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessor;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessorResponse;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class MessageTruncateScenarioPreProcessor implements ScenarioPreProcessor {
    private static Logger logger = Logger.getLogger(MessageTruncateScenarioPreProcessor.class);

    private boolean passThrough=false;
    private String redirectTarget="MAIN_PAGE";

    @Override
    public void init(Properties properties) throws ScenarioInitializationException {
       // passThrough is switched on by "true", "1" or "yes" in any case; any other value leaves it
       // false.
       if(properties.containsKey("passThrough")){
           String value = properties.getProperty("passThrough");
           if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("yes"))
            passThrough=true;
       }

       if(properties.containsKey("redirectTarget")){
           // When the key is present, its value replaces MAIN_PAGE as the redirect target.
           redirectTarget = properties.getProperty("redirectTarget", "MAIN_PAGE");
       }
    }

    @Override
    public ScenarioPreProcessorResponse process(Session state, Message request) throws ScenarioPreProcessingException {
        if (logger.isDebugEnabled()) {
            logger.debug("Preprocessing request \""+request.getMessage()+"\" for abonent "+state.getAbonent());
        }

        // An empty message, or passThrough mode, leaves the page unchanged. getMessage must not
        // return null, because length() is called on it.
        if(request.getMessage().length()==0 || passThrough) {
            if (logger.isDebugEnabled())
                logger.debug("Passed through");
            return null;
        }

        if (logger.isDebugEnabled()) {
                logger.debug("Command truncated for abonet "+ state.getAbonent());
            }

        // With the default config, a request with text "abc" moves the session to MAIN_PAGE.
        state.setPage(redirectTarget);

        return null;
    }
}
