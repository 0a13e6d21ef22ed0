package mobi.torvarix.smpp.sme;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** Collects what one logger writes at INFO and above while open (the tests' log4j level is WARN). */
final class LogCapture extends AppenderSkeleton implements AutoCloseable {

  private final Logger logger;
  private final Level level;
  private final List<String> lines = new ArrayList<String>();

  LogCapture(Class<?> loggerClass) {
    logger = Logger.getLogger(loggerClass);
    level = logger.getLevel();
    logger.setLevel(Level.INFO);
    logger.addAppender(this);
  }

  protected synchronized void append(LoggingEvent event) {
    lines.add(event.getRenderedMessage());
    notifyAll();
  }

  /** Waits until a line containing <code>part</code> was written; false on timeout. */
  synchronized boolean waitFor(String part, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (true) {
      for (String l : lines)
        if (l.contains(part))
          return true;
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        return false;
      wait(left);
    }
  }

  synchronized List<String> lines() {
    return new ArrayList<String>(lines);
  }

  /** Also log4j's finalizer calls this, unless the capture was closed before. */
  public void close() {
    closed = true;
    logger.removeAppender(this);
    logger.setLevel(level);
  }

  public boolean requiresLayout() {
    return false;
  }
}
