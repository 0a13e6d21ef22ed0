/*
 * Limits incoming and outgoing messages per second using ten 100 ms slots per direction, refreshed
 * by the controller's own thread. A register call adds one to the current slot's counter. It
 * accepts while that counter plus the sum of the other nine slots stays within the limit. The
 * thread wakes on each 100 ms boundary, and check() rolls the window: it drops the oldest slot
 * from the sum, stores the current counts and resets them. All counters are guarded by the counter
 * array's lock, and the thread starts only when init finds a positive limit.
 */
package mobi.torvarix.smpp.sme.network;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.processing.LicenseController;
import mobi.torvarix.smpp.sme.InitializationException;
import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;

/**
 * <p/>
 * This implementation of LicenseController interface provides control over the number of
 * request that can be send or accepted by SmppSME.
 * incoming.limit and outgoing.limit define the number of requests that can be processed
 * within a sliding window of ten 100 millisecond slots.
 * Requests beyond the limit are rejected.
 */
public class LicenseControllerSample extends Thread implements LicenseController {

  static Logger logger = Logger.getLogger(LicenseControllerSample.class);


  private final Object monitor = new Object();
  private long lastct = -1;
  /**
   * Per-slot counts indexed [slot][0 = incoming, 1 = outgoing]. counter is the live slot,
   * sumCounter the total of the nine stored slots still in the window, and barier the limits.
   */
  private int[][] counters = new int[10][2];
  private final int[] counter = new int[]{0, 0};
  private final int[] sumCounter = new int[]{0, 0};
  private final int[] barier = new int[]{0, 0};
  /**
   * Set only when run starts; until then every request is accepted.
   */
  private boolean started = false;


  public LicenseControllerSample() {
    setName("LCSample");
    lastct = getCurrentTS(100);
  }

  public void init(Properties config) throws InitializationException {

    try {
      barier[0] = PropertyUtils.getIntProperty(config, "incoming.limit", 0);
      barier[1] = PropertyUtils.getIntProperty(config, "outgoing.limit", 0);
    } catch (Exception e) {
      logger.error("Could not load " + getName() + ".properties file.", e);
    }

    if (barier[0] <= 0 && barier[1] <= 0) {
      if (logger.isInfoEnabled())
        logger.info(getName() + " disabled.");
    } else {
      if (logger.isInfoEnabled())
        logger.info(getName() + " starting with limits: IN=" + barier[0] + ", OUT=" + barier[1]);
      start();
      if (logger.isInfoEnabled())
        logger.info(getName() + " started.");
    }
  }

  public boolean registerIncomingMessage(Message msg, boolean rejectable) {

    synchronized (counter) {
      if (started) {
        counter[0]++;
        // Rejected requests are counted as well. E.g. with limit 5 and 4 in the stored slots, the
        // second request of this slot makes 4+2=6 and is refused.
        return barier[0] >= (sumCounter[0] + counter[0]);
      }
    }
    return true;
  }

  public boolean registerOutgoingMessage(Message msg, boolean rejectable) {
    synchronized (counter) {
      if (started) {
        counter[1]++;
        return barier[1] >= (sumCounter[1] + counter[1]);
      }
    }
    return true;
  }

  private void check() {
    synchronized (counter) {
      long ct = System.currentTimeMillis();
      if ((ct / 100) > lastct) {
        int index = getIndex(ct, 100);
        // Removing slot index+1 (wrapping 9 to 0) from the sum now and overwriting it on the next
        // tick keeps sumCounter at exactly nine stored slots.
        sumCounter[0] -= counters[(((index + 1) == counters.length) ? 0 : index + 1)][0];
        sumCounter[1] -= counters[(((index + 1) == counters.length) ? 0 : index + 1)][1];
        sumCounter[0] += counter[0];
        sumCounter[1] += counter[1];
        counters[index][0] = counter[0];
        counters[index][1] = counter[1];
        lastct = getCurrentTS(100);
        counter[0] = 0;
        counter[1] = 0;
      }
    }
  }

  private static long getCurrentTS(int depth) {
    return System.currentTimeMillis() / depth;
  }

  private static int getIndex(long time, int depth) {
    // The slot number is the 100 ms tick modulo 10, e.g. time 12345 ms gives 123 - 120 = 3.
    return (int) (time / depth) - (int) (time / (depth * 10) * 10L);
  }

  public void run() {
    started = true;
    try {
      long ct = System.currentTimeMillis();
      // Sleeps until the next 100 ms boundary, e.g. at 12345 ms the delay is 12400 - 12345 = 55
      // ms.
      long delay = ((ct / 100) + 1) * 100 - ct;
      if (delay > 0) {
        synchronized (monitor) {
          try {
            monitor.wait(delay);
          } catch (InterruptedException e) {
            logger.warn(getName() + " was interrupted.", e);
          }
        }
      }
      while (started) {
        check();
        synchronized (monitor) {
          try {
            ct = System.currentTimeMillis();
            delay = ((ct / 100) + 1) * 100 - ct;
            if (delay > 0)
              monitor.wait(delay);

          } catch (InterruptedException e) {
            logger.warn(getName() + " was interrupted.", e);
          }
        }
      }
    } finally {
      // Leaving run for any reason turns limiting off, and every later request is accepted.
      started = false;
    }
  }

}
