package mobi.torvarix.smpp.sme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import smsc.SmscStandIn;
import smsc.SmscStandIn.Submit;

/** An SMSC stand-in on a free port for each test, and an Sme bound to it on demand; both stop after the test. */
abstract class SmeTestBase {

  static final String DEFAULT_TEXT = "Number not served.";

  SmscStandIn smsc;
  Sme sme;

  @BeforeEach
  void startSmsc() throws Exception {
    smsc = new SmscStandIn(0);
    smsc.start();
  }

  @AfterEach
  void stop() {
    stopSme();
    smsc.stop();
  }

  /** The plainest config: one connector "smsc1" to the stand-in, routing by destination address. */
  Properties config() {
    Properties p = new Properties();
    p.setProperty("request.processor.selector.type", "DESTINATION_ADDRESS");
    p.setProperty("default.request.processor.message", DEFAULT_TEXT);
    p.setProperty("smpp.connector.smsc1.host", "localhost");
    p.setProperty("smpp.connector.smsc1.port", Integer.toString(smsc.getPort()));
    p.setProperty("smpp.connector.smsc1.masks", "*");
    return p;
  }

  void startSme(Properties config) throws Exception {
    sme = new Sme(config);
    assertTrue(smsc.waitForBind(5000), "SME bound");
  }

  void stopSme() {
    if (sme != null)
      sme.shutdown();
    sme = null;
  }

  /** The next <code>n</code> submits, each within 5 s. */
  List<Submit> next(int n) throws InterruptedException {
    List<Submit> submits = new ArrayList<Submit>();
    for (int i = 0; i < n; i++) {
      Submit s = smsc.nextSubmit(5000);
      assertNotNull(s, "submit " + (i + 1) + " of " + n);
      submits.add(s);
    }
    return submits;
  }

  /** Delivers an SMS from 79001234567, checks that it is accepted, and returns the texts of its n replies. */
  List<String> sms(String to, String text, int n) throws InterruptedException {
    assertEquals(0, smsc.deliverSms("79001234567", to, text));
    List<String> texts = new ArrayList<String>();
    for (Submit s : next(n))
      texts.add(s.text);
    return texts;
  }

  /** The texts of the submits received until none comes for <code>quiet</code> ms. */
  List<String> texts(long quiet) throws InterruptedException {
    List<String> texts = new ArrayList<String>();
    Submit s;
    while ((s = smsc.nextSubmit(quiet)) != null)
      texts.add(s.text);
    return texts;
  }
}
