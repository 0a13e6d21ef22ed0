package mobi.torvarix.utils;

import java.util.ArrayDeque;

import org.apache.log4j.Logger;

/**
 * Stands in for the maker's library mobi.torvarix.utils, which can't be had.
 * Expires watched items after a fixed timeout. watch() queues an item with the deadline now +
 * timeout; a daemon thread named after the watchdog calls expire() for each item once its
 * deadline has passed, oldest first (with one timeout, FIFO is deadline order). The same item may
 * be watched many times; it is then expired once per watch. removeFirst() takes the oldest item
 * off without expiring it. shutdown() stops the thread and drops the pending items.
 *
 * expire() is always called without holding the watchdog's lock, so expire() may take locks of
 * its own while other threads hold them and call removeFirst() or watch().
 */
public abstract class WatchDog<T> {

  private static Logger logger = Logger.getLogger(WatchDog.class);

  private static class Entry<T> {
    final T item;
    final long deadline;

    Entry(T item, long deadline) {
      this.item = item;
      this.deadline = deadline;
    }
  }

  private final Object lock = new Object();
  private final ArrayDeque<Entry<T>> queue = new ArrayDeque<Entry<T>>();
  private final long timeoutNanos;
  private final Thread thread;
  private volatile boolean running = true;
  private final String name;

  /**
   * @param name name of the watchdog thread
   * @param timeout time in milliseconds from watch() to expire()
   */
  protected WatchDog(String name, long timeout) {
    this.name = name;
    this.timeoutNanos = Math.max(0L, timeout) * 1000000L;
    thread = new Thread(this::run, name);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Called on the watchdog thread once the item's deadline has passed.
   */
  protected abstract void expire(T item);

  /**
   * Queues the item; it expires timeout milliseconds from now. Ignored after shutdown().
   */
  public void watch(T item) {
    synchronized (lock) {
      if (!running) return;
      queue.addLast(new Entry<T>(item, System.nanoTime() + timeoutNanos));
      if (queue.size() == 1) lock.notifyAll();
    }
  }

  /**
   * Takes the oldest item off the queue without expiring it; null if the queue is empty.
   */
  public T removeFirst() {
    synchronized (lock) {
      Entry<T> e = queue.pollFirst();
      return e == null ? null : e.item;
    }
  }

  /**
   * Stops the thread; pending items are dropped and never expired. An expire() already running
   * finishes.
   */
  public void shutdown() {
    synchronized (lock) {
      running = false;
      queue.clear();
      lock.notifyAll();
    }
  }

  private void run() {
    while (running) {
      T item;
      synchronized (lock) {
        Entry<T> head = queue.peekFirst();
        if (head == null) {
          waitOnLock(0L);
          continue;
        }
        long left = head.deadline - System.nanoTime();
        if (left > 0) {
          // Round up so that the wait does not end just before the deadline.
          waitOnLock((left + 999999L) / 1000000L);
          continue;
        }
        queue.pollFirst();
        item = head.item;
      }
      // Outside the lock: expire() may take locks whose holders call removeFirst() or watch().
      try {
        expire(item);
      } catch (Throwable t) {
        logger.error(name + ": could not expire " + item, t);
      }
    }
    if (logger.isDebugEnabled()) logger.debug(name + " stopped.");
  }

  private void waitOnLock(long millis) {
    try {
      lock.wait(millis);
    } catch (InterruptedException e) {
      running = false;
    }
  }
}
