// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: the incoming-PDU queue in front of the engine.
package mobi.torvarix.smpp.api.processing;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.torvarix.smpp.api.PDUListener;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.PDU;
import mobi.torvarix.smpp.api.types.Status;
import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;

/**
 * Bounded asynchronous queue that hands incoming PDUs to a {@link PDUListener} on its worker threads, applying a
 * {@link LicenseController} (null = no licence control). Keys of the global config:
 * <code>processing.queue.size</code> (PDUs waiting, default 1000) and <code>processing.queue.workers</code> (worker
 * threads, default 10).
 * <p>
 * Licence: {@link #add(PDU, boolean)} registers every incoming message with
 * <code>registerIncomingMessage</code>; a refusal is a {@link QueueException} with THROTTLED. A worker registers a
 * message with <code>registerOutgoingMessage</code> when it leaves the queue for processing; while that is refused
 * the workers wait and ask again, one ask at a time, after a pause that doubles with each refusal (20 ms up to 2.56 s)
 * and starts over after a yes. A controller that counts refused asks too sees its window empty, so the backlog is
 * throttled, not stalled, and nothing is dropped. Responses pass without licence checks. The controller's calls are
 * serialised on the controller object.
 */
public class ProcessingQueue implements IncomingQueue {

  static Logger logger = Logger.getLogger(ProcessingQueue.class);

  /** Pause after a first refused outgoing registration, ms; each further refusal doubles it up to the maximum. */
  private static final long THROTTLE_PAUSE = 20;
  private static final long MAX_THROTTLE_PAUSE = 2560;

  private final PDUListener listener;
  private final LicenseController licenseController;
  private final ThreadPoolExecutor workers;
  private volatile boolean shutdown = false;
  /** Guarded by the controller: the pause after the next refusal, and no ask before askAt. */
  private long pause = THROTTLE_PAUSE;
  private long askAt = 0;

  public ProcessingQueue(Properties config, PDUListener listener, LicenseController licenseController) {
    this.listener = listener;
    this.licenseController = licenseController;
    int size = PropertyUtils.getIntProperty(config, "processing.queue.size", 1000);
    int threads = PropertyUtils.getIntProperty(config, "processing.queue.workers", 10);
    final AtomicInteger n = new AtomicInteger();
    workers = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(size), r -> new Thread(r, "ProcessingQueue-" + n.incrementAndGet()));
    logger.info("ProcessingQueue: " + threads + " workers, size " + size + ", licence control: "
            + (licenseController == null ? "none" : licenseController.getClass().getName()));
  }

  /**
   * Queues a PDU. After {@link #shutdown()} the PDU is dropped silently.
   * @throws QueueException THROTTLED when the licence controller refuses the message, MSGQFUL when the queue is full
   */
  public void add(PDU pdu, boolean rejectable) throws QueueException {
    if (shutdown) {
      logger.debug("Queue is shut down, dropped " + pdu);
      return;
    }
    if (pdu.isMessage() && licenseController != null) {
      boolean accepted;
      synchronized (licenseController) {
        accepted = licenseController.registerIncomingMessage((Message) pdu, rejectable);
      }
      if (!accepted)
        throw new QueueException("Licence limit: refused " + pdu, Status.THROTTLED);
    }
    try {
      workers.execute(() -> process(pdu, rejectable));
    } catch (RejectedExecutionException e) {
      if (shutdown)
        return;
      throw new QueueException("Processing queue is full: refused " + pdu, Status.MSGQFUL);
    }
  }

  private void process(PDU pdu, boolean rejectable) {
    try {
      if (pdu.isMessage() && licenseController != null && !registerOutgoing((Message) pdu, rejectable))
        return;
      listener.handlePDU(pdu);
    } catch (Throwable t) {
      logger.error("Could not process " + pdu, t);
    }
  }

  /** Waits until the controller lets the message out; false if the queue was shut down meanwhile. */
  private boolean registerOutgoing(Message msg, boolean rejectable) throws InterruptedException {
    while (true) {
      synchronized (licenseController) {
        long now = System.currentTimeMillis();
        if (now >= askAt) {
          if (licenseController.registerOutgoingMessage(msg, rejectable)) {
            pause = THROTTLE_PAUSE;
            return true;
          }
          askAt = now + pause;
          pause = Math.min(pause * 2, MAX_THROTTLE_PAUSE);
        }
      }
      if (shutdown) {
        logger.warn("Queue shut down while throttled, dropped " + msg.toInfoString());
        return false;
      }
      Thread.sleep(THROTTLE_PAUSE);
    }
  }

  /** Takes nothing more; the PDUs already queued are still processed (waits up to 10 s for them). */
  public void shutdown() {
    shutdown = true;
    workers.shutdown();
    try {
      if (!workers.awaitTermination(10, TimeUnit.SECONDS))
        logger.warn("ProcessingQueue: workers still busy after 10 s");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
