// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: refusal of a PDU by a queue.
package mobi.torvarix.smpp.api.processing;

import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.types.Status;

/**
 * A queue refused a PDU; {@link #getStatus()} is the command_status to answer the request with.
 */
public class QueueException extends SmppException {

  private static final long serialVersionUID = 1L;

  private final Status status;

  /** A null status is taken as SYSERR. */
  public QueueException(String message, Status status) {
    super(message);
    this.status = status == null ? Status.SYSERR : status;
  }

  public Status getStatus() {
    return status;
  }
}
