/*
 * Checks the USSD flow of the shipped demo through the processor: opening with *100#, moving
 * between pages by commands, short cuts such as *100*2#, and two kinds of wrong input. Extending
 * Gateway gives it the gateway field, which is shut down after each test. Two tests run on an
 * edited copy of the repository, where demoWith plugs Handler or Counter into demo.xml. Those
 * tests reset the plugged class's static state after start.
 */
package mobi.torvarix.smpp.appgw;

import static mobi.torvarix.smpp.appgw.Gateway.reply;
import static mobi.torvarix.smpp.appgw.Gateway.text;
import static mobi.torvarix.smpp.appgw.Gateway.ussd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.appgw.scenario.ErrorHandler;
import mobi.torvarix.smpp.appgw.scenario.ScenarioStateProcessor;
import mobi.torvarix.smpp.appgw.session.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * USSD dialogs on the shipped demo scenario: pages, commands, short cuts and wrong input.
 */
class DialogTest extends Gateway {

  @Test
  void ussdDialogGoesFromMainPageToFinalPage() throws Exception {
    gateway = Gateway.start(Gateway.config());

    // The reply comes from the demo's address back to the subscriber on the same connection.
    // USSRReq keeps the dialog open.
    Message main = reply(gateway.process(ussd(ABONENT, UssdServiceOp.PSSRInd, "*100#")));
    assertTrue(main.getMessage().startsWith("Demo menu:"), main.getMessage());
    assertEquals(UssdServiceOp.USSRReq, main.getUssdServiceOp());
    assertEquals(ABONENT, main.getDestinationAddress().toString());
    assertEquals(Gateway.USSD, main.getSourceAddress().toString());
    assertEquals("smsc1", main.getConnectionName());

    Message about = reply(gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "1")));
    assertTrue(about.getMessage().startsWith("A menu of the application gateway."), about.getMessage());
    assertEquals(UssdServiceOp.USSRReq, about.getUssdServiceOp());

    // "9" on the ABOUT page reaches the final page, whose reply ends the dialog with PSSRResp.
    Message bye = reply(gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "9")));
    assertEquals("Goodbye.", bye.getMessage());
    assertEquals(UssdServiceOp.PSSRResp, bye.getUssdServiceOp());
  }

  @Test
  void shortCutOpensItsPage() throws Exception {
    gateway = Gateway.start(Gateway.config());

    // Short cut 2 opens the news page directly, and the dialog goes on from there. "0" leads back
    // to the menu.
    Message news = reply(gateway.process(ussd(ABONENT, UssdServiceOp.PSSRInd, "*100*2#")));
    assertTrue(news.getMessage().startsWith("News:"), news.getMessage());
    assertEquals(UssdServiceOp.USSRReq, news.getUssdServiceOp());
    assertTrue(text(gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "0"))).startsWith("Demo menu:"));
  }

  @Test
  void unknownShortCutGetsWrongShortcutPage() throws Exception {
    gateway = Gateway.start(Gateway.config());

    // An unknown short cut gets the wrong-shortcut page, which ends the dialog.
    Message wrong = reply(gateway.process(ussd(ABONENT, UssdServiceOp.PSSRInd, "*100*7#")));
    assertTrue(wrong.getMessage().startsWith("Unknown code."), wrong.getMessage());
    assertEquals(UssdServiceOp.PSSRResp, wrong.getUssdServiceOp());
  }

  @Test
  void wrongCommandShowsErrorPageAndDialogGoesOn() throws Exception {
    gateway = Gateway.start(Gateway.config());
    gateway.process(ussd(ABONENT, UssdServiceOp.PSSRInd, "*100#"));

    // On the main page a wrong command shows the error page but keeps the session, so "2" still
    // works afterwards.
    Message error = reply(gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "5")));
    assertTrue(error.getMessage().startsWith("No such item."), error.getMessage());
    assertEquals(UssdServiceOp.USSRReq, error.getUssdServiceOp());
    assertTrue(text(gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "2"))).startsWith("News:"));
  }

  /** Told each error by the scenario; a copy of the demo names it in its errorHandler. */
  public static class Handler implements ErrorHandler {
    /**
     * Static, so that the instance the scenario creates and the test share the list. The test
     * clears it after start.
     */
    static final List<Integer> errors = new ArrayList<Integer>();

    public void init(Properties p) {
    }

    public void getError(Message request, int error) {
      errors.add(error);
    }
  }

  /** The config of a copy of the scenarios whose demo.xml has element before its execSet. */
  private static Properties demoWith(Path dir, String element) throws Exception {
    Properties config = Gateway.configOnCopy(dir);
    Path demo = dir.resolve("demo.xml");
    // The element is inserted just before the first "<execSet" in demo.xml.
    Files.writeString(demo, Files.readString(demo).replace("<execSet", element + "\n    <execSet"));
    return config;
  }

  @Test
  void wrongCommandWithoutErrorPageEndsWithScenarioErrorText(@TempDir Path dir) throws Exception {
    gateway = Gateway.start(demoWith(dir, "<errorHandler class=\"" + Handler.class.getName() + "\"/>"));
    Handler.errors.clear();
    gateway.process(ussd(ABONENT, UssdServiceOp.PSSRInd, "*100#"));
    gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "1"));

    // ABOUT has no error page, so "5" goes through the processor's ExecutingException path. The
    // scenario error's text ends the dialog, and the handler is told code 22.
    Message error = reply(gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "5")));
    assertEquals("No such command. The dialog has ended.", error.getMessage());
    assertEquals(UssdServiceOp.PSSRResp, error.getUssdServiceOp());
    assertEquals(List.of(22), Handler.errors);
  }

  /** Counts the requests it sees; a copy of the demo names it as its requestPreProcessor. */
  public static class Counter implements ScenarioStateProcessor {
    /**
     * Static for the same reason as Handler.errors, and reset after start.
     */
    static int requests;

    public void init(Properties p) {
    }

    public void process(Session session, Message request) {
      requests++;
    }
  }

  @Test
  void wrongCommandOnErrorPageIsOneRequest(@TempDir Path dir) throws Exception {
    gateway = Gateway.start(demoWith(dir, "<requestPreProcessor class=\"" + Counter.class.getName() + "\"/>"));
    Counter.requests = 0;
    gateway.process(ussd(ABONENT, UssdServiceOp.PSSRInd, "*100#"));

    assertTrue(text(gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "5"))).startsWith("No such item."));
    // Counts the opening "*100#" and the wrong "5". Showing the error page does not run the
    // pre-processor a second time.
    assertEquals(2, Counter.requests);
  }
}
