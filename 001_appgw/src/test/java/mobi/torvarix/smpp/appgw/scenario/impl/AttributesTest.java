package mobi.torvarix.smpp.appgw.scenario.impl;

import static mobi.torvarix.smpp.appgw.Gateway.text;
import static mobi.torvarix.smpp.appgw.Gateway.ussd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.appgw.Gateway;

import org.junit.jupiter.api.Test;

/**
 * Session attributes that the features demo's processors set and map, shown by its message pages
 * (the trail's attributes: NavigationTest).
 */
class AttributesTest extends Gateway {

  private String say(String text) throws Exception {
    return text(gateway.process(ussd(ABONENT, Gateway.FEATURES, UssdServiceOp.USSRConf, text)));
  }

  @Test
  void processorsKeepAnswersThatLaterPagesShow() throws Exception {
    gateway = Gateway.start(Gateway.config());
    gateway.process(ussd(ABONENT, Gateway.FEATURES, UssdServiceOp.PSSRInd, "*200#"));

    assertEquals("Your name?\n0 Menu", say("1"));
    assertEquals("Hello, Ann Lee!\n0 Menu", say(" Ann Lee "));
    say("0");
    assertEquals("Language: en\n1 English\n2 Deutsch\n0 Menu", say("3"));
    assertTrue(say("2").startsWith("Language: de\n"));
    say("0");
    // 0 has no value in the map and leaves the language as it is.
    assertTrue(say("3").startsWith("Language: de\n"));
    say("0");
    say("2");
    assertEquals("Your colour: blue\n1 Change\n0 Menu", say("3"));
    say("0");
    // COLOUR set itself as lastPage along with the page errors return to.
    assertTrue(say("6").startsWith("Colour?"));
  }
}
