/*
 * Drives the features demo dialog (*200#) through the inherited gateway, one USSD request at a
 * time, and checks how each reply text starts. dial starts a fresh gateway from the default config
 * and opens the dialog with a PSSRInd for *200#. say then sends each later choice as a USSRConf
 * from the same subscriber, so every step depends on the session state the steps before it left.
 * The last test uses the lab scenario (*300#), written to a temporary directory, instead.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import static mobi.torvarix.smpp.appgw.Gateway.reply;
import static mobi.torvarix.smpp.appgw.Gateway.text;
import static mobi.torvarix.smpp.appgw.Gateway.ussd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.appgw.Gateway;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jumps, the back stack, resuming and the error page in the shipped features demo (*200#).
 */
class NavigationTest extends Gateway {

  /**
   * The start of the main page text; replies are compared by prefix because the menu goes on past
   * this line.
   */
  static final String MENU = "Features:\n1 Name";

  /**
   * Sends one dialog answer as a USSRConf from ABONENT to the features address and returns the
   * reply text; dial must have started the gateway and opened the session first.
   */
  private String say(String text) throws Exception {
    return text(gateway.process(ussd(ABONENT, Gateway.FEATURES, UssdServiceOp.USSRConf, text)));
  }

  private void dial() throws Exception {
    // Each test starts its own gateway, so no session carries over from one test to the next.
    gateway = Gateway.start(Gateway.config());
    assertTrue(text(gateway.process(ussd(ABONENT, Gateway.FEATURES, UssdServiceOp.PSSRInd, "*200#"))).startsWith(MENU));
  }

  /** JumpExecutor brings 7 as the request text to LUCKY; GO jumps to the page kept in "go". */
  @Test
  void jumpsGoToTheirPageWithTheirData() throws Exception {
    dial();
    // Item 4 jumps to LUCKY with 7 as its request text, and that page offers only the way back to
    // the menu.
    assertEquals("Your lucky number: 7\n0 Menu", say("4"));
    assertTrue(say("0").startsWith(MENU));
    // Choice 9 opens the Go to page; its 2 leads to the language page and its 3 to LUCKY, which
    // still shows 7.
    assertTrue(say("9").startsWith("Go to:"));
    assertTrue(say("2").startsWith("Language: en"));
    assertTrue(say("0").startsWith(MENU));
    assertTrue(say("9").startsWith("Go to:"));
    assertTrue(say("3").startsWith("Your lucky number: 7"));
  }

  @Test
  void backGoesBackAPage() throws Exception {
    dial();
    assertTrue(say("5").startsWith("Trail, step 1"));
    assertTrue(say("1").startsWith("Trail, step 2"));
    // 0 on step 2 goes back one page to step 1, and a second 0 leaves the trail for the menu, so
    // the back stack unwinds in order.
    assertTrue(say("0").startsWith("Trail, step 1"));
    assertTrue(say("0").startsWith(MENU));
  }

  /** The trail keeps its step as lastPage until it is finished. */
  @Test
  void resumeGoesToLastPageElseToMainPage() throws Exception {
    dial();
    // The trail has not been started yet, so there is no last page and resume (6) stays on the
    // menu.
    assertTrue(say("6").startsWith(MENU));
    say("5");
    say("1");
    say("0");
    say("0");
    // The trail was left from step 1, so resume returns there rather than to the menu.
    assertTrue(say("6").startsWith("Trail, step 1"));
    say("1");
    assertTrue(say("1").startsWith("Trail finished."));
    say("0");
    // A finished trail no longer counts as the last page, so resume falls back to the menu.
    assertTrue(say("6").startsWith(MENU));
  }

  /** COLOUR is kept as the page to return to; MAIN_PAGE forgets it, so its errors go to MAIN_PAGE. */
  @Test
  void wrongCommandReturnsFromErrorPageToPageBefore() throws Exception {
    dial();
    assertTrue(say("2").startsWith("Colour?"));
    // 7 is not a command of the colour page; the error page sends the user back to Colour? and
    // keeps the dialog open, as the USSRReq operation shows.
    Message again = reply(gateway.process(ussd(ABONENT, Gateway.FEATURES, UssdServiceOp.USSRConf, "7")));
    assertTrue(again.getMessage().startsWith("Colour?"), again.getMessage());
    assertEquals(UssdServiceOp.USSRReq, again.getUssdServiceOp());
    assertTrue(say("2").startsWith("Your colour: green"));
    assertTrue(say("0").startsWith(MENU));
    // 77 on the main page is an error too, but it returns to the menu rather than to COLOUR, and
    // the next choice works from there.
    assertTrue(say("77").startsWith(MENU));
    assertTrue(say("5").startsWith("Trail, step 1"));
  }

  @Test
  void jumpCycleEndsTheDialog(@TempDir Path dir) throws Exception {
    gateway = Gateway.start(Gateway.configWithLab(dir));
    gateway.process(ussd(ABONENT, Gateway.LAB, UssdServiceOp.PSSRInd, "*300#"));

    // In the lab scenario, choice 3 leads into jumps that come back round on themselves; the
    // gateway ends the dialog with a PSSRResp whose text is the error name.
    Message error = reply(gateway.process(ussd(ABONENT, Gateway.LAB, UssdServiceOp.USSRConf, "3")));
    assertEquals("JUMP_CYCLE_DETECTED", error.getMessage());
    assertEquals(UssdServiceOp.PSSRResp, error.getUssdServiceOp());
  }
}
