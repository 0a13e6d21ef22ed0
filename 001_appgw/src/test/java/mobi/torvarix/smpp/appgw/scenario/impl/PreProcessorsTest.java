/*
 * Checks the pre-processors that act on a request before its scenario page does: on the features
 * demo, for the dialled text and the language; on *201#, an immediate answer. Each test starts its
 * own gateway from the default config and sends USSD requests as ABONENT.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import static mobi.torvarix.smpp.appgw.Gateway.reply;
import static mobi.torvarix.smpp.appgw.Gateway.text;
import static mobi.torvarix.smpp.appgw.Gateway.ussd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.appgw.Gateway;

import org.junit.jupiter.api.Test;

/**
 * Scenario pre-processors of the features demo (*200#) and of *201#.
 */
class PreProcessorsTest extends Gateway {

  /** MessageTruncate takes any dialled text to MAIN_PAGE; SetLanguage gives lang its default. */
  @Test
  void dialledTextStartsAtMainPageWithDefaultLanguage() throws Exception {
    gateway = Gateway.start(Gateway.config());

    // *200*5# carries a choice in the dialled text, yet the reply is the main menu and not page 5.
    assertTrue(text(gateway.process(ussd(ABONENT, Gateway.FEATURES, UssdServiceOp.PSSRInd, "*200*5#")))
        .startsWith(NavigationTest.MENU));
    // No language was ever chosen, so the language page shows the default en.
    assertTrue(text(gateway.process(ussd(ABONENT, Gateway.FEATURES, UssdServiceOp.USSRConf, "3")))
        .startsWith("Language: en\n"));
  }

  @Test
  void closePhoneSessionAnswersAtOnceAndKeepsDialogOnMainPage() throws Exception {
    gateway = Gateway.start(Gateway.config());

    // *201# is answered at once with a PSSRResp, yet the session stays on MAIN_PAGE: the next
    // answer, 2, opens the colour page with a USSRReq.
    Message answer = reply(gateway.process(ussd(ABONENT, Gateway.QUICK, UssdServiceOp.PSSRInd, "*201#")));
    assertEquals("Thank you, your request is accepted.", answer.getMessage());
    assertEquals(UssdServiceOp.PSSRResp, answer.getUssdServiceOp());
    Message next = reply(gateway.process(ussd(ABONENT, Gateway.QUICK, UssdServiceOp.USSRConf, "2")));
    assertTrue(next.getMessage().startsWith("Colour?"), next.getMessage());
    assertEquals(UssdServiceOp.USSRReq, next.getUssdServiceOp());
  }
}
