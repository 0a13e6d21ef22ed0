package mobi.torvarix.smpp.sme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.torvarix.smpp.api.types.Status;
import mobi.torvarix.smpp.sme.network.ConstConstraintLicenseController;
import mobi.torvarix.smpp.sme.network.LicenseControllerSample;
import mobi.torvarix.smpp.sme.network.PerformanceMonitor;
import mobi.torvarix.smpp.sme.network.TimeSlotLicenseController;

import org.junit.jupiter.api.Test;

/** Licence controllers (license.controller.class) against a burst of requests well within one second. */
class LicenceControlTest extends SmeTestBase {

  private static final int T = Status.THROTTLED.getStatus();

  /**
   * Delivers, from a new subscriber each, a USSD dialog start for each 'u' and an SMS for each 's' of
   * <code>kinds</code>; returns the statuses, after checking that each accepted request was answered.
   */
  private List<Integer> burst(Class<?> controller, String kinds, String... keysAndValues) throws Exception {
    Properties config = config();
    config.setProperty("license.controller.class", controller.getName());
    for (int i = 0; i < keysAndValues.length; i += 2)
      config.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    startSme(config);
    List<Integer> status = new ArrayList<Integer>();
    for (int i = 0; i < kinds.length(); i++) {
      String from = "7900000000" + i;
      status.add(kinds.charAt(i) == 'u' ? smsc.deliverUssd(from, "100", "*100#") : smsc.deliverSms(from, "1234", "hi"));
    }
    assertEquals(status.stream().filter(s -> s == 0).count(), texts(1000).size(), "accepted requests answered");
    return status;
  }

  @Test
  void constConstraintLetsOneLessThanTheLimitPassInASecond() throws Exception {
    // The last 3 requests must span at least 1 s: the third within the second is refused, an SMS as well.
    assertEquals(Arrays.asList(0, 0, T, T), burst(ConstConstraintLicenseController.class, "uuus", "incoming.limit", "3"));
  }

  @Test
  void timeSlotRefusesOnlyUssdDialogStartsPastTheLimit() throws Exception {
    // 2 a second: the SMS is counted but let through, the USSD dialog start after it is refused.
    assertEquals(Arrays.asList(0, 0, 0, T), burst(TimeSlotLicenseController.class, "uusu", "incoming.limit", "2"));
  }

  @Test
  void sampleRefusesEverythingPastTheLimit() throws Exception {
    assertEquals(Arrays.asList(0, 0, T, T),
            burst(LicenseControllerSample.class, "uusu", "incoming.limit", "2", "outgoing.limit", "100"));
  }

  @Test
  void sampleThrottlesProcessingPastTheOutgoingLimitWithoutStalling() throws Exception {
    // Refused asks count too: the third SMS waits until the controller's second has no asks left in it, the fourth
    // is not stalled behind it.
    assertEquals(Arrays.asList(0, 0, 0, 0), burst(LicenseControllerSample.class, "ssss", "incoming.limit", "10",
            "outgoing.limit", "2", "smpp.connector.smsc1.answer.timeout", "9000"));
  }

  @Test
  void performanceMonitorRefusesNothingAndLogsTheCountsOfEachTenSeconds() throws Exception {
    try (LogCapture log = new LogCapture(PerformanceMonitor.class)) {
      assertEquals(Arrays.asList(0, 0, 0, 0, 0), burst(PerformanceMonitor.class, "uuusu", "info.depth", "2"));
      // Two rows of ten seconds each, logged once both are full; the burst lies in the two.
      assertTrue(log.waitFor("[IN;OUT]: ", 60000));
      String line = log.lines().stream().filter(l -> l.startsWith("[IN;OUT]: ")).findFirst().get();
      Matcher m = Pattern.compile("\\[IN;OUT\\]: 0:\\[(\\d+);(\\d+)\\] 10:\\[(\\d+);(\\d+)\\]").matcher(line);
      assertTrue(m.matches(), line);
      int in = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3));
      int out = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4));
      assertEquals("5;5", in + ";" + out, line);
    }
  }

  @Test
  void performanceMonitorEndsWhenInterrupted() throws Exception {
    // The capture turns INFO on: without it the monitor's loop ends by itself and the test proves nothing.
    try (LogCapture log = new LogCapture(PerformanceMonitor.class)) {
      Properties config = config();
      config.setProperty("license.controller.class", PerformanceMonitor.class.getName());
      startSme(config);
      PerformanceMonitor monitor = (PerformanceMonitor) sme.engine.licenseController;
      monitor.interrupt();
      monitor.join(5000);
      assertFalse(monitor.isAlive());
    }
  }
}
