/*
 * Runs the SME against the test SMSC for its main jobs. These are binding and unbinding as a child
 * JVM, default replies over SMS and USSD, the version query, and refusing requests during
 * shutdown. The shutdown test holds the SME in the middle of its shutdown with a processor whose
 * shutdwon blocks on a latch. It then delivers an SMS and expects the refusal status and no
 * submit.
 */
package mobi.torvarix.smpp.sme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mobi.torvarix.smpp.api.types.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import smsc.SmscStandIn.Submit;

/** The SME against the SMSC stand-in, one test per job. */
class SmeOverSmppTest extends SmeTestBase {

  @Test
  void startsBindsAndUnbindsWhenTheJvmEnds(@TempDir File dir) throws Exception {
    Process p = ChildSme.start(dir, config());
    try {
      assertTrue(smsc.waitForBind(15000), "SME bound");
    } finally {
      ChildSme.stop(p); // SIGTERM: the shutdown hook runs
    }
    assertTrue(smsc.waitForUnbind(10000), "SME unbound");
  }

  @Test
  void unroutedNumberGetsTheDefaultReply() throws Exception {
    startSme(config());
    assertEquals(0, smsc.deliverSms("79001234567", "1234", "hello"));
    Submit sms = smsc.nextSubmit(5000);
    assertEquals(DEFAULT_TEXT, sms.text);
    // -1 means the SMS reply carries no USSD operation.
    assertEquals(-1, sms.ussdOp);
    assertEquals("79001234567", sms.destination);

    assertEquals(0, smsc.deliverUssd("79001234567", "100", "*100#"));
    Submit ussd = smsc.nextSubmit(5000);
    assertEquals(DEFAULT_TEXT, ussd.text);
    assertEquals(17, ussd.ussdOp); // PSSR response

    assertEquals(0, smsc.deliverUssn("79001234567", "100", "ok"));
    // The USSN is accepted, but no reply is submitted.
    assertNull(smsc.nextSubmit(1000));
  }

  @Test
  void versionQueryIsAnswered() throws Exception {
    startSme(config());
    assertEquals(0, smsc.deliverSms("79001234567", "1234", "414151617181901"));
    assertEquals(Sme.version.trim(), smsc.nextSubmit(5000).text);
  }

  @Test
  void requestWhileShuttingDownIsRefusedAndNotProcessed() throws Exception {
    Properties config = config();
    config.setProperty("request.processor.slow", SlowShutdownProcessor.class.getName());
    config.setProperty("request.processor.slow.masks", "999");
    startSme(config);
    // Shutdown runs on its own thread because it blocks until release is counted down.
    Thread stopping = new Thread(sme::shutdown);
    stopping.start();
    try {
      assertTrue(SlowShutdownProcessor.stopping.await(5, TimeUnit.SECONDS));
      assertEquals(Status.RX_T_APPN.getStatus(), smsc.deliverSms("79001234567", "1234", "hello"));
      assertNull(smsc.nextSubmit(1000));
    } finally {
      // Released in finally, so the shutdown thread ends even if an assertion failed; sme is set
      // to null so the base class does not shut it down a second time.
      SlowShutdownProcessor.release.countDown();
      stopping.join(10000);
      sme = null;
    }
  }

  /** Its shutdown waits until the test lets it go, so that the SME stays in the middle of its shutdown. */
  public static class SlowShutdownProcessor extends NameReplyProcessor {

    static final CountDownLatch stopping = new CountDownLatch(1);
    static final CountDownLatch release = new CountDownLatch(1);

    public void shutdwon() {
      stopping.countDown();
      try {
        // The wait is bounded, so the shutdown goes on after 10 s even if the test never releases
        // it.
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag of the thread that runs the shutdown.
        Thread.currentThread().interrupt();
      }
    }
  }
}
