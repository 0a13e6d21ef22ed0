// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: a request PDU that can build its response.
package mobi.torvarix.smpp.api.pdu;

import mobi.torvarix.smpp.api.types.Status;

/**
 * A request PDU. A new request gets the next client-level id.
 */
public abstract class Request extends PDU {

  protected Request(String type) {
    super(type);
    assignSequenceNumber();
  }

  /** Gives this request the next value of the global id counter. */
  public void assignSequenceNumber() {
    setSequenceNum(nextSequenceNumber());
  }

  /** The response to this request: "&lt;type&gt;_resp", same id and connection name, the given status. */
  public Response getResponse(Status status) {
    if (status == null)
      throw new IllegalArgumentException("status is null");
    return new Response(this, status.getStatus());
  }
}
