package mobi.torvarix.smpp.sme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import mobi.torvarix.smpp.api.types.Status;
import mobi.torvarix.smpp.sme.network.ConstConstraintLicenseController;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import smsc.SmscStandIn;
import smsc.SmscStandIn.Submit;

/** The SME against the SMSC stand-in, one test per job. */
class SmeOverSmppTest {

  private static final String DEFAULT_TEXT = "Number not served.";

  private SmscStandIn smsc;
  private Sme sme;

  @BeforeEach
  void startSmsc() throws Exception {
    smsc = new SmscStandIn(0);
    smsc.start();
  }

  @AfterEach
  void stop() {
    if (sme != null)
      sme.shutdown();
    smsc.stop();
  }

  private Properties config() {
    Properties p = new Properties();
    p.setProperty("request.processor.selector.type", "DESTINATION_ADDRESS");
    p.setProperty("default.request.processor.message", DEFAULT_TEXT);
    p.setProperty("smpp.connector.smsc1.host", "localhost");
    p.setProperty("smpp.connector.smsc1.port", Integer.toString(smsc.getPort()));
    p.setProperty("smpp.connector.smsc1.masks", "*");
    return p;
  }

  private void startSme(Properties config) throws Exception {
    sme = new Sme(config);
    assertTrue(smsc.waitForBind(5000), "SME bound");
  }

  @Test
  void startsBindsAndUnbindsWhenTheJvmEnds() throws Exception {
    File conf = File.createTempFile("sme", ".properties");
    conf.deleteOnExit();
    try (Writer w = new FileWriter(conf)) {
      config().store(w, null);
    }
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Sme.class.getName(),
            conf.getAbsolutePath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    try {
      assertTrue(smsc.waitForBind(15000), "SME bound");
      p.destroy(); // SIGTERM: the shutdown hook runs
      assertTrue(smsc.waitForUnbind(10000), "SME unbound");
      assertTrue(p.waitFor(10, TimeUnit.SECONDS), "SME exited");
    } finally {
      p.destroyForcibly();
    }
  }

  @Test
  void unroutedNumberGetsTheDefaultReply() throws Exception {
    startSme(config());
    assertEquals(0, smsc.deliverSms("79001234567", "1234", "hello"));
    Submit sms = smsc.nextSubmit(5000);
    assertEquals(DEFAULT_TEXT, sms.text);
    assertEquals(-1, sms.ussdOp);
    assertEquals("79001234567", sms.destination);

    assertEquals(0, smsc.deliverUssd("79001234567", "100", "*100#"));
    Submit ussd = smsc.nextSubmit(5000);
    assertEquals(DEFAULT_TEXT, ussd.text);
    assertEquals(17, ussd.ussdOp); // PSSR response

    assertEquals(0, smsc.deliverUssn("79001234567", "100", "ok"));
    assertNull(smsc.nextSubmit(1000));
  }

  @Test
  void versionQueryIsAnswered() throws Exception {
    startSme(config());
    assertEquals(0, smsc.deliverSms("79001234567", "1234", "414151617181901"));
    assertEquals(Sme.version.trim(), smsc.nextSubmit(5000).text);
  }

  @Test
  void burstPastTheLicenceLimitIsRefused() throws Exception {
    Properties config = config();
    config.setProperty("license.controller.class", ConstConstraintLicenseController.class.getName());
    config.setProperty("incoming.limit", "3"); // the last 3 requests must span at least 1 s
    startSme(config);
    int[] status = new int[6];
    for (int i = 0; i < status.length; i++)
      status[i] = smsc.deliverUssd("7900000000" + i, "100", "*100#");
    int ok = 0;
    for (int s : status)
      if (s == 0)
        ok++;
    assertEquals(0, status[0]);
    assertEquals(0, status[1]);
    assertEquals(Status.THROTTLED.getStatus(), status[status.length - 1]);
    int answered = 0;
    while (smsc.nextSubmit(1000) != null)
      answered++;
    assertEquals(ok, answered);
  }
}
