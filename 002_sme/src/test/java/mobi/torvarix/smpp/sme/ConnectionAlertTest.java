/*
 * Checks connection alerts: ConnectionsStatusReporter learns of binds and unbinds and hands each
 * change to an AlertSender, which decides from its schedule whether to send and to whom. The tests
 * drive this through a started SME, through a child SME that sends real mail to a GreenMail
 * server, and directly with ConnectionStatus values. Whatever the sender, alerts reduces its
 * output to the TO: and Subject: lines, so log, stdout and mail can all be compared with one
 * expected list.
 */
package mobi.torvarix.smpp.sme;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import mobi.torvarix.smpp.api.Session;
import mobi.torvarix.smpp.sme.reporter.AbstractAlertSender;
import mobi.torvarix.smpp.sme.reporter.AlertSchedule;
import mobi.torvarix.smpp.sme.reporter.AlertSender;
import mobi.torvarix.smpp.sme.reporter.ConnectionStatus;
import mobi.torvarix.smpp.sme.reporter.ConnectionsStatusReporter;
import mobi.torvarix.smpp.sme.reporter.EMailAlertSender;
import mobi.torvarix.smpp.sme.reporter.Log4jAlertSender;
import mobi.torvarix.smpp.sme.reporter.StdoutAlertSender;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Connection alerts (enable.reporter) with alert-test.properties and its schedule alert-test.schedule: smsc1 bound
 * tells ops; any connector unbound for more than a minute tells ops and duty.
 */
class ConnectionAlertTest extends SmeTestBase {

  /**
   * SME config with the reporter on; with no sender class the SME falls back to its default
   * sender, which the first test relies on.
   */
  private Properties reporter(Class<?> sender, String senderConfig) {
    Properties config = config();
    config.setProperty("enable.reporter", "true");
    if (sender != null)
      config.setProperty("reporter.class", sender.getName());
    config.setProperty("reporter.config", senderConfig);
    return config;
  }

  /** The "TO:" and "Subject:" lines of the alerts in a sender's output. */
  private static List<String> alerts(String output) {
    List<String> lines = new ArrayList<String>();
    // \R matches any line break, so output with any line ending splits into lines.
    for (String l : output.split("\\R"))
      if (l.startsWith("TO:") || l.startsWith("Subject:"))
        lines.add(l);
    return lines;
  }

  /** The alerts in the mailboxes of <code>users</code>, one after the other. */
  private static List<String> alerts(GreenMail mail, String... users) throws Exception {
    StringBuilder sb = new StringBuilder();
    List<MimeMessage> received = new ArrayList<MimeMessage>();
    for (String user : users)
      mail.findReceivedMessages(u -> u.getEmail().equals(user), m -> true).forEach(received::add);
    for (MimeMessage m : received) {
      sb.append("TO:");
      // All recipients of one mail go on one TO: line, matching the log and stdout output.
      for (Address a : m.getAllRecipients())
        sb.append(' ').append(a);
      sb.append("\nSubject: ").append(m.getSubject()).append('\n');
    }
    return alerts(sb.toString());
  }

  /**
   * The alert for smsc1 binding, sent to ops only.
   */
  private static final List<String> BOUND = asList("TO: ops@localhost", "Subject: Connector up");

  @Test
  void bindIsAlertedInTheLogByDefault() throws Exception {
    try (LogCapture log = new LogCapture(AbstractAlertSender.class)) {
      startSme(reporter(null, "alert-test.properties")); // Log4jAlertSender
      // The alert comes from another thread, so the test waits for its body line before reading
      // the log.
      assertTrue(log.waitFor("Body: Connector smsc1 bound at ", 5000));
      assertEquals(BOUND, alerts(String.join("\n", log.lines())));
    }
  }

  @Test
  void startAndBindAreAlertedByMail(@TempDir File dir) throws Exception {
    // dynamicPort picks a free port, which is then written into the sender's settings.
    GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    mail.start();
    try {
      // The sender reads its settings from the classpath: the child SME has dir first on it.
      Properties senderConfig = new Properties();
      // The test copy of alert-test.properties gets the mail port and a startup alert, then is
      // written into dir, which the child SME has first on its classpath.
      senderConfig.load(getClass().getClassLoader().getResourceAsStream("alert-test.properties"));
      senderConfig.setProperty("mail.smtp.port", Integer.toString(mail.getSmtp().getPort()));
      senderConfig.setProperty("startup.TO", "admin@localhost");
      senderConfig.setProperty("message.title", "SME started");
      try (Writer w = new FileWriter(new File(dir, "alert-mail.properties"))) {
        senderConfig.store(w, null);
      }
      // The SME runs in its own JVM with dir first on its classpath, so it finds
      // alert-mail.properties there.
      Process p = ChildSme.start(dir, reporter(EMailAlertSender.class, "alert-mail.properties"));
      try {
        assertTrue(smsc.waitForBind(15000), "SME bound");
        // Two mails are expected: the startup alert to admin and the bind alert to ops.
        assertTrue(mail.waitForIncomingEmail(10000, 2));
      } finally {
        // Stopped in finally, so the child JVM is ended even when an assertion fails.
        ChildSme.stop(p);
      }
      List<String> expected = new ArrayList<String>(asList("TO: admin@localhost", "Subject: SME started"));
      expected.addAll(BOUND);
      // admin's mailbox is read first, so the startup alert comes before the bind alert.
      assertEquals(expected, alerts(mail, "admin@localhost", "ops@localhost"));
    } finally {
      mail.stop();
    }
  }

  /** A connector unbinds while the checker is still alerting its bind: the unbind is kept and alerted too. */
  @Test
  void unbindWhileItsBindIsAlertedIsKept() throws Exception {
    BlockingQueue<String> alerted = new LinkedBlockingQueue<String>();
    CountDownLatch release = new CountDownLatch(1);
    // The sender records each call and then blocks until release, which holds the checker inside
    // the bind alert.
    ConnectionsStatusReporter reporter = new ConnectionsStatusReporter(new AlertSender() {
      public boolean sendAlert(String name, ConnectionStatus status) {
        // A disconnection reason of -1 marks a bound connection, as in the ConnectionStatus values
        // below.
        alerted.add(name + (status.getDisconnectionReason() == -1 ? " bound" : " unbound"));
        try {
          release.await(); // a slow mail server
        } catch (InterruptedException e) {
          return false;
        }
        return true;
      }

      public void setSchedule(AlertSchedule schedule) {
      }
    }, 60000);
    // Session is given as a lambda, so its one abstract method supplies the name.
    Session smsc1 = () -> "smsc1", smsc2 = () -> "smsc2";
    reporter.sessionBound(smsc1);
    assertEquals("smsc1 bound", alerted.poll(5, TimeUnit.SECONDS));
    // This unbind arrives while the checker is still blocked sending the bind alert.
    reporter.sessionUnbound(smsc1);
    release.countDown();
    long end = System.currentTimeMillis() + 10000;
    String alert;
    // smsc2 unbinds are repeated until smsc1's unbind has been alerted or ten seconds pass; smsc2
    // alerts polled in between are discarded.
    do { // each unbind of smsc2 wakes the checker for another pass
      reporter.sessionUnbound(smsc2);
      alert = alerted.poll(200, TimeUnit.MILLISECONDS);
    } while (!"smsc1 unbound".equals(alert) && System.currentTimeMillis() < end);
    assertEquals("smsc1 unbound", alert);
  }

  /** The schedule's rules, with the disconnection time set in the past rather than waited for. */
  @ParameterizedTest
  @ValueSource(strings = {"log4j", "stdout", "mail"})
  void unbindIsAlertedAfterTheScheduledInactivity(String kind) throws Exception {
    GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try (LogCapture log = new LogCapture(AbstractAlertSender.class)) {
      AlertSender sender;
      if (kind.equals("log4j"))
        sender = new Log4jAlertSender("alert-test.properties");
      else if (kind.equals("stdout")) {
        System.setOut(new PrintStream(buffer, true));
        sender = new StdoutAlertSender("alert-test.properties");
      } else {
        mail.start();
        sender = new EMailAlertSender("alert-test.properties") {
          { // the mail session reads the sender's settings when it sends
            config.setProperty("mail.smtp.port", Integer.toString(mail.getSmtp().getPort()));
          }
        };
      }
      long now = System.currentTimeMillis();
      // ConnectionStatus takes the disconnection time and reason: 30 s down is under the
      // schedule's minute of inactivity, so nothing is sent.
      assertFalse(sender.sendAlert("smsc1", new ConnectionStatus(now - 30000, 1)), "under a minute");
      // 120 s down is past the minute, so ops and duty are told.
      assertTrue(sender.sendAlert("smsc1", new ConnectionStatus(now - 120000, 1)));
      // The same outage again is not alerted, because its repeat is not due yet.
      assertFalse(sender.sendAlert("smsc1", new ConnectionStatus(now - 120000, 1)), "repeat not due yet");
      // A bind (reason -1) of smsc2 is not alerted, because the schedule has a bind rule for smsc1
      // only.
      assertFalse(sender.sendAlert("smsc2", new ConnectionStatus(0, -1)), "no bind row for smsc2");
      // The bind of smsc1 is alerted, to ops only.
      assertTrue(sender.sendAlert("smsc1", new ConnectionStatus(0, -1)));
      // After that bind the outage counts as new, so it is alerted again at once.
      assertTrue(sender.sendAlert("smsc1", new ConnectionStatus(now - 120000, 1)), "bound in between: alerted anew");

      // duty appears on the unbound alerts only.
      List<String> unbound = asList("TO: ops@localhost duty@localhost", "Subject: Connector down");
      List<String> expected = new ArrayList<String>(unbound);
      expected.addAll(BOUND);
      expected.addAll(unbound);
      // ops is told of each alert (duty gets copies of the unbound ones)
      assertEquals(expected, kind.equals("log4j") ? alerts(String.join("\n", log.lines()))
              : kind.equals("stdout") ? alerts(buffer.toString()) : alerts(mail, "ops@localhost"));
    } finally {
      // System.out is restored and the mail server stopped even if the test fails.
      System.setOut(out);
      mail.stop();
    }
  }
}
