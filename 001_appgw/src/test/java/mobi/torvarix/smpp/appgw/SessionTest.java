/*
 * Drives the scenario gateway with SMS and USSD messages and checks the reply texts across a
 * session's life. Each test copies Gateway.config(), overrides session settings, and starts a
 * gateway that replaces the inherited `gateway` field. The cases are: an SMS dialog restarted
 * under each existing-session strategy, expiry after a timeout, dialogs persisted to a directory
 * across a shutdown and restart, the active-session limit, and the rows written by the file
 * tracker. Tests that restart shut the first gateway down, then start a second one on the same
 * config.
 */
package mobi.torvarix.smpp.appgw;

import static mobi.torvarix.smpp.appgw.Gateway.text;
import static mobi.torvarix.smpp.appgw.Gateway.ussd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.UssdServiceOp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Sessions of the demo dialogs: SMS dialogs started over, expiry, persistence and tracking.
 */
class SessionTest extends Gateway {

  /**
   * Sends the text as an SMS from ABONENT to the Gateway.SMS address and returns only the reply
   * text; the dialog continues between calls for as long as the gateway keeps the session.
   */
  private String sms(String text) throws Exception {
    return text(gateway.process(Gateway.sms(ABONENT, Gateway.SMS, text)));
  }

  /**
   * ABOUT keeps itself as lastPage; the subscriber then moves on to NEWS and starts over.
   */
  @ParameterizedTest
  @CsvSource({"RECREATE, Demo menu:", "RESTORE, A menu of", "USE, A menu of"})
  void smsDialogStartsOverByStrategy(String strategy, String startedOver) throws Exception {
    // Each CSV row pairs a strategy with the start of the reply to a second RENEWSESSION. With
    // RECREATE the main menu "Demo menu:" comes back; with RESTORE and USE it is "A menu of", the
    // ABOUT page.
    Properties config = Gateway.config();
    config.setProperty("session.existent.strategy", strategy);
    gateway = Gateway.start(config);

    // The first RENEWSESSION opens a dialog on the main menu, and an SMS reply carries no USSD
    // service op.
    Message main = Gateway.reply(gateway.process(Gateway.sms(ABONENT, Gateway.SMS, "RENEWSESSION")));
    assertTrue(main.getMessage().startsWith("Demo menu:"), main.getMessage());
    assertFalse(main.hasUssdServiceOp());
    // The walk is 1 to ABOUT, 0 back to the main menu, then 2 to News, so ABOUT is no longer the
    // current page when the keyword comes again.
    assertTrue(sms("1").startsWith("A menu of"));
    assertTrue(sms("0").startsWith("Demo menu:"));
    assertTrue(sms("2").startsWith("News:"));

    String again = sms("RENEWSESSION");
    assertTrue(again.startsWith(startedOver), again);
  }

  @Test
  void idleSessionExpires() throws Exception {
    Properties config = Gateway.config();
    // A timeout of 100 against the 500 ms sleep below lets the session lapse before the next SMS.
    config.setProperty("session.timeout", "100");
    gateway = Gateway.start(config);
    sms("RENEWSESSION");
    assertTrue(sms("1").startsWith("A menu of"));

    // After the sleep the old dialog is gone, so "0" is not the ABOUT page's way back to the menu.
    Thread.sleep(500);
    // A new dialog: "0" is taken as a short cut.
    assertTrue(sms("0").startsWith("Unknown code."));
  }

  @Test
  void openDialogSurvivesRestart(@TempDir Path dir) throws Exception {
    Properties config = Gateway.config();
    // Sessions are written under the test's temporary directory so a second gateway on the same
    // config can read them.
    config.setProperty("session.persistence.path", dir.resolve("sessions").toString());
    gateway = Gateway.start(config);
    gateway.process(ussd(ABONENT, UssdServiceOp.PSSRInd, "*100#"));
    // The dialog is still open at the main menu when this gateway is shut down.
    gateway.shutdwon();

    gateway = Gateway.start(config);
    // The restored dialog takes "1" as a menu choice, and USSRReq shows it stays open for a
    // further answer.
    Message about = Gateway.reply(gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "1")));
    assertTrue(about.getMessage().startsWith("A menu of"), about.getMessage());
    assertEquals(UssdServiceOp.USSRReq, about.getUssdServiceOp());
  }

  /** Without an inactivity time there is no idle session to put in the files: all stay in memory. */
  @Test
  void activeLimitWithoutInactivityTimeKeepsNewDialogs(@TempDir Path dir) throws Exception {
    Properties config = Gateway.config();
    config.setProperty("session.persistence.path", dir.resolve("sessions").toString());
    // Three subscribers below open dialogs against a limit of one active session, and each must
    // still get the main menu.
    config.setProperty("max.active.sessions.quantity", "1");
    gateway = Gateway.start(config);
    for (String abonent : new String[] {"+79001234561", "+79001234562", "+79001234563"})
      assertTrue(text(gateway.process(ussd(abonent, UssdServiceOp.PSSRInd, "*100#"))).startsWith("Demo menu:"));
  }

  @Test
  void restoredDialogExpires(@TempDir Path dir) throws Exception {
    Properties config = Gateway.config();
    Path sessions = dir.resolve("sessions");
    config.setProperty("session.persistence.path", sessions.toString());
    // A timeout of 1000 makes the restored dialog expire soon after the restart.
    config.setProperty("session.timeout", "1000");
    gateway = Gateway.start(config);
    gateway.process(ussd(ABONENT, UssdServiceOp.PSSRInd, "*100#"));
    gateway.shutdwon();

    gateway = Gateway.start(config);
    // Waits up to 300 × 100 ms = 30 s for the expired session's file to leave the directory.
    for (int i = 0; i < 300 && sessions.toFile().list().length > 0; i++)
      Thread.sleep(100);
    // Compared as lists so that a failure prints the names of the files left behind.
    assertEquals(List.of(), List.of(sessions.toFile().list()));
    assertEquals("The dialog has ended. Please start again.",
        text(gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "0"))));
  }

  @Test
  void eachRequestLeavesTrackingRow(@TempDir Path dir) throws Exception {
    Properties config = Gateway.config();
    config.setProperty("session.tracker.class", "mobi.torvarix.smpp.appgw.session.FileSessionTracker");
    config.setProperty("tracker.dir.name", dir.toString());
    // The roll interval of 60000 is long enough that all three requests below go to one file.
    config.setProperty("tracker.roll.interval", "60000");
    gateway = Gateway.start(config);
    gateway.process(ussd(ABONENT, UssdServiceOp.PSSRInd, "*100#"));
    gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "1"));
    // "5" is sent on the ABOUT page; the third row expects the page to stay ABOUT with status 22.
    gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "5"));
    gateway.shutdwon();
    gateway = null;

    List<Path> rolled;
    try (var files = Files.list(dir)) {
      rolled = files.toList();
    }
    // The shutdown leaves exactly one rolled file, named ses_track_ with 8 digits, an underscore
    // and 6 digits before .csv.
    assertEquals(1, rolled.size());
    assertTrue(rolled.get(0).getFileName().toString().matches("ses_track_\\d{8}_\\d{6}\\.csv"), rolled.toString());
    List<String> rows = Files.readAllLines(rolled.get(0));
    // One row for each of the three requests, in order.
    assertEquals(3, rows.size());
    // timestamp, source, destination, scenario, page before, text, page after, status, ...
    assertTrue(rows.get(0).matches("\\d+,\\+79001234567,100,\"demo\",,\"\",\"MAIN_PAGE\",0,.*"), rows.get(0));
    assertTrue(rows.get(1).matches("\\d+,\\+79001234567,100,\"demo\",\"MAIN_PAGE\",\"1\",\"ABOUT\",0,.*"), rows.get(1));
    assertTrue(rows.get(2).matches("\\d+,\\+79001234567,100,\"demo\",\"ABOUT\",\"5\",\"ABOUT\",22,.*"), rows.get(2));
  }
}
