// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: a response PDU (any *_resp).
package mobi.torvarix.smpp.api.pdu;

import mobi.torvarix.smpp.api.types.Status;

/**
 * The response to a request, built by {@link Request#getResponse(Status)}. It carries the numeric command_status
 * (which may be a code not in {@link Status}) and, for submit_sm_resp / data_sm_resp, the message id given by the
 * SMSC.
 */
public class Response extends PDU {

  private int commandStatus;
  private String messageId;

  Response(Request request, int commandStatus) {
    super(request.getType() + "_resp");
    setSequenceNum(request.getSequenceNum());
    setConnectionName(request.getConnectionName());
    this.commandStatus = commandStatus;
  }

  /** The status; {@link Status#Unrecognized} for a code not in the table. */
  public Status getStatus() {
    return Status.valueOf(commandStatus);
  }

  /** The numeric command_status. */
  public int getCommandStatus() {
    return commandStatus;
  }

  /** Wire hook for the SMPP client: sets the numeric command_status received from the SMSC. */
  public void setCommandStatus(int commandStatus) {
    this.commandStatus = commandStatus;
  }

  /** The message id from a submit_sm_resp / data_sm_resp, null if none. */
  public String getMessageId() {
    return messageId;
  }

  /** Wire hook for the SMPP client: sets the message id of a submit_sm_resp / data_sm_resp. */
  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append(" status=").append(getStatus()).append("(0x").append(Integer.toHexString(commandStatus)).append(')');
    if (messageId != null)
      sb.append(" id=").append(messageId);
    return sb.toString();
  }
}
