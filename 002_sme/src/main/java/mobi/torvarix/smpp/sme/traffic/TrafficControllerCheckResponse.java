/*
 * Result of a traffic check: the status for the submit response and the text to send to the
 * subscriber, null when no text should be sent.
 */
package mobi.torvarix.smpp.sme.traffic;

import mobi.torvarix.smpp.api.types.Status;

public class TrafficControllerCheckResponse {

  private Status  submitResponseStatus = Status.OK;
  private String  informationSmsText = null;

  public TrafficControllerCheckResponse(Status submitResponseStatus, String informationSmsText) {
    this.submitResponseStatus = submitResponseStatus;
    this.informationSmsText = informationSmsText;
  }

  public Status getSubmitResponseStatus() {
    return submitResponseStatus;
  }

  public String getInformationSmsText() {
    return informationSmsText;
  }

}
