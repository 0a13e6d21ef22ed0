/*
 * Pre-processor run when a subscriber's USSD session closes. On every call it resets the session
 * page to MAIN_PAGE. For a PSSRInd request it answers with configured text, which is passed to the
 * response as outgoing with USSRReq as the follow-up operation. init must run before process,
 * because process reads the message text from the config that init stores.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.appgw.scenario.ScenarioError;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessor;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessorResponse;
import mobi.torvarix.smpp.appgw.session.Session;

/**
 * Класс предпроцессора, вызываемого при закрытии USSD-сессии пользователя
 *
 */
public class ClosePhoneSessionScenarioPreProcessor implements
		ScenarioPreProcessor {

	private Properties config = null;
	
	public void init(Properties initProperties)
			throws ScenarioInitializationException {
		// A null config becomes an empty Properties, so process can call getProperty without a
		// null check and fall back to the default text.
		config = (initProperties == null) ? new Properties() : initProperties;
	}

	/**
	 * Задает состояние абонента MAIN_PAGE. На запрос PSSRInd
	 * возвращает сообщение с текстом close.phone.session.message
	 * из конфигурации (по-умолчанию: "Processing ...").
	 * На другую USSD-операцию генерирует исключение,
	 * без USSD-операции возвращает null.
	 */
	public ScenarioPreProcessorResponse process(Session sessionData,
			Message request) throws ScenarioPreProcessingException {

		sessionData.setPage("MAIN_PAGE");
		
        // The page has already been reset by this point, so it stays at MAIN_PAGE when this method
        // returns null for non-USSD requests and when it throws for other USSD operations.
        if (request.hasUssdServiceOp()) {
            if (request.getUssdServiceOp() == UssdServiceOp.PSSRInd) {
                Message response = request.getUssdAnswer(UssdServiceOp.PSSRResp,
                		config.getProperty("close.phone.session.message", "Processing ..."));
                return new ScenarioPreProcessorResponse(response, true, true, true, ScenarioPreProcessorResponse.ADD_AS_OUTGOING, UssdServiceOp.USSRReq);
            }
            else
                throw new ScenarioPreProcessingException("Unexpected USSD request #"+request.getUssdServiceOp(), ScenarioError.SCENARIO_PRE_PROCESSOR_EXCEPTION.getCode());
        }
        else
            return null;
	}
}
