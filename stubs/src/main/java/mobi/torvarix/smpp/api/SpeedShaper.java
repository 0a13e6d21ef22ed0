// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: a send-rate limiter.
package mobi.torvarix.smpp.api;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Keeps callers of {@link #request()} to a configured rate. The rate is read from the key
 * <code>&lt;prefix&gt;&lt;name&gt;.speed</code> (messages per second, decimals allowed, e.g.
 * <code>informer.speed=10</code>); an absent key or a value &lt;= 0 means no limit. Thread-safe.
 */
public class SpeedShaper {

  static Logger logger = Logger.getLogger(SpeedShaper.class);

  private long intervalNanos = 0;
  private long next;
  private boolean started = false;

  public void init(Properties config, String prefix, String name) throws SmppException {
    String key = (prefix == null ? "" : prefix) + name + ".speed";
    String value = config.getProperty(key);
    double speed = 0;
    if (value != null && value.trim().length() > 0) {
      try {
        speed = Double.parseDouble(value.trim());
      } catch (NumberFormatException e) {
        throw new SmppException("Invalid " + key + ": " + value, e);
      }
    }
    synchronized (this) {
      intervalNanos = speed > 0 ? (long) (1e9 / speed) : 0;
      started = false;
    }
    if (logger.isInfoEnabled())
      logger.info("Speed shaper " + name + ": " + (speed > 0 ? speed + " msg/s" : "unlimited"));
  }

  /** Blocks until one more message may go out at the configured rate. An interrupt ends the wait early. */
  public void request() {
    long wait;
    synchronized (this) {
      if (intervalNanos <= 0)
        return;
      long now = System.nanoTime();
      if (!started || next - now < 0) {
        next = now;
        started = true;
      }
      wait = next - now;
      next += intervalNanos;
    }
    if (wait > 0) {
      try {
        TimeUnit.NANOSECONDS.sleep(wait);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
