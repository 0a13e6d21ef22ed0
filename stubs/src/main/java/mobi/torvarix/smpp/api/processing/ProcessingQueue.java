// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: the incoming-PDU queue in front of the engine (shell).
package mobi.torvarix.smpp.api.processing;

import java.util.Properties;

import mobi.torvarix.smpp.api.PDUListener;
import mobi.torvarix.smpp.api.pdu.PDU;
import mobi.torvarix.smpp.api.types.Status;

import org.apache.log4j.Logger;

/**
 * Bounded asynchronous queue that hands incoming PDUs to a {@link PDUListener}, applying a {@link LicenseController}
 * (null = no licence control).
 * <p>
 * COMPILE-ONLY SHELL for now: it holds its collaborators but does not process anything yet; worker threads and the
 * licence checks come with the next issue.
 */
public class ProcessingQueue implements IncomingQueue {

  static Logger logger = Logger.getLogger(ProcessingQueue.class);

  private final Properties config;
  private final PDUListener listener;
  private final LicenseController licenseController;

  public ProcessingQueue(Properties config, PDUListener listener, LicenseController licenseController) {
    this.config = config;
    this.listener = listener;
    this.licenseController = licenseController;
    // real body: next issue
  }

  public void add(PDU pdu, boolean rejectable) throws QueueException {
    // real body: next issue
    throw new QueueException("ProcessingQueue is not written yet", Status.SYSERR);
  }

  public void shutdown() {
    // real body: next issue
  }
}
