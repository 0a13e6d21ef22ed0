package mobi.torvarix.smpp.sme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import mobi.torvarix.smpp.sme.traffic.MTSUralPersistentSessionTrafficController;
import mobi.torvarix.smpp.sme.traffic.MTSUralPersistentTrafficController;
import mobi.torvarix.smpp.sme.traffic.MTSUralSessionTrafficController;
import mobi.torvarix.smpp.sme.traffic.MTSUralTrafficController;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import smsc.SmscStandIn.Submit;

/** Traffic controllers with traffic-test.conf: 2 a day from each subscriber to 300, then 69 and an information SMS. */
class TrafficControlTest extends SmeTestBase {

  private static final int REFUSED = 69;
  private static final String INFO = "No more than 2 a day";

  private Properties config(Class<?> controller) {
    Properties config = config();
    config.setProperty("traffic.controller", controller.getName());
    config.setProperty("traffic.controller.config", "traffic-test.conf");
    return config;
  }

  /** Delivers an SMS ('s') or a USSD dialog start ('u') from 79001234567 to 300; checks its status and reply. */
  private void expect(char kind, int status, String reply) throws InterruptedException {
    String from = "79001234567";
    assertEquals(status, kind == 's' ? smsc.deliverSms(from, "300", "hi") : smsc.deliverUssd(from, "300", "*300#"));
    Submit s = smsc.nextSubmit(reply == null ? 300 : 5000);
    assertEquals(reply, s == null ? null : s.text);
    if (s != null)
      assertEquals(reply.equals(INFO) || kind == 's' ? -1 : 17, s.ussdOp); // the information text goes as an SMS
  }

  @Test
  void plainControllerRefusesPastTheBarrier() throws Exception {
    startSme(config(MTSUralTrafficController.class));
    expect('s', 0, DEFAULT_TEXT);
    expect('u', 0, DEFAULT_TEXT);
    expect('s', REFUSED, INFO);
    expect('s', REFUSED, null); // the text goes once a period
    assertEquals(0, smsc.deliverSms("79007654321", "300", "hi")); // counted per subscriber
    assertEquals(0, smsc.deliverSms("79001234567", "301", "hi")); // and per service
  }

  @Test
  void sessionControllerRefusesOnlyTheDialogStart() throws Exception {
    startSme(config(MTSUralSessionTrafficController.class));
    expect('s', 0, DEFAULT_TEXT);
    expect('s', 0, DEFAULT_TEXT);
    expect('s', 0, DEFAULT_TEXT); // past the barrier, but not a dialog start
    expect('u', REFUSED, INFO);
  }

  /** The criteria file goes missing for a while, then comes back with barrier 0: the controller reads it again. */
  @ParameterizedTest
  @ValueSource(classes = {MTSUralTrafficController.class, MTSUralSessionTrafficController.class})
  void criteriaFileIsReadAgainAfterItWasMissing(Class<?> controller) throws Exception {
    File conf = new File(new File(getClass().getClassLoader().getResource("traffic-test.conf").toURI()).getParentFile(),
            "traffic-" + controller.getSimpleName() + ".conf");
    Properties config = config(controller);
    config.setProperty("traffic.controller.config", conf.getName());
    try {
      Files.writeString(conf.toPath(), "300;2;D;sms,PSSRInd;69;" + INFO + "\n");
      startSme(config);
      try (LogCapture log = new LogCapture(controller)) {
        assertTrue(conf.delete());
        nextConfigCycle();
        assertTrue(log.waitFor("could not reload config", 10000));
        Files.writeString(conf.toPath(), "300;0;D;sms,PSSRInd;69;" + INFO + "\n");
        assertTrue(conf.setLastModified(System.currentTimeMillis() + 2000)); // surely another modification time
        nextConfigCycle();
        assertTrue(log.waitFor("Config loaded.", 10000));
      }
      expect('u', REFUSED, INFO);
    } finally {
      conf.delete();
    }
  }

  /** The config threads read their file once a minute; an interrupt starts their next cycle at once. */
  private static void nextConfigCycle() {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("TCConfigController"))
        t.interrupt();
  }

  @Test
  void persistentControllerKeepsItsCountsOverARestart(@TempDir File dir) throws Exception {
    restart(dir, MTSUralPersistentTrafficController.class, 's');
  }

  @Test
  void persistentSessionControllerKeepsItsCountsOverARestart(@TempDir File dir) throws Exception {
    restart(dir, MTSUralPersistentSessionTrafficController.class, 'u');
  }

  /** Uses up the barrier in one SME, which saves its counts on exit; the next SME refuses at once. */
  private void restart(File dir, Class<?> controller, char kind) throws Exception {
    assertTrue(new File(dir, "traffic").mkdir());
    Process p = ChildSme.start(dir, config(controller));
    try {
      assertTrue(smsc.waitForBind(15000), "SME bound");
      expect(kind, 0, DEFAULT_TEXT);
      expect(kind, 0, DEFAULT_TEXT);
    } finally {
      ChildSme.stop(p);
    }
    assertTrue(smsc.waitForUnbind(5000));
    assertTrue(new File(dir, "traffic/traffic.cache." + new SimpleDateFormat("yyyyMMdd").format(new Date())).isFile());
    p = ChildSme.start(dir, config(controller));
    try {
      assertTrue(smsc.waitForBind(15000), "SME bound again");
      expect(kind, REFUSED, INFO);
    } finally {
      ChildSme.stop(p);
    }
  }
}
