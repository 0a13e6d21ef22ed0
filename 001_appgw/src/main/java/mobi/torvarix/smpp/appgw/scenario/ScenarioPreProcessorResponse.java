/*
 * Carries a scenario pre-processor's reply message and the flags ScenarioExecutor reads when
 * merging it with the page output. The flags say whether page execution continues, whether a
 * closing page reply is kept, whether an empty page reply is an error, and whether the message is
 * appended to the reply or replaces it. The constructor passes the destination and USSD operation
 * through the validating setters, so a constructed instance holds only accepted values.
 */
package mobi.torvarix.smpp.appgw.scenario;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.UssdServiceOp;

public class ScenarioPreProcessorResponse {
  public static final int ADD_AS_ARRAY = 1; // added as next one in executor response
  public static final int ADD_AS_OUTGOING = 2; // replaces a non-final, non-empty executor response

  private Message preProcessingObject = null;
  /**
   * When false, ScenarioExecutor runs no page and replies with preProcessingObject alone, closing
   * the session.
   */
  private boolean continueExecuting = true;
  private boolean replaceIfFinal = true;
  private boolean exceptionIfEmpty = true;
  private int pageDestination = ADD_AS_ARRAY;
  private UssdServiceOp pageUssd = UssdServiceOp.SMS;

  public ScenarioPreProcessorResponse(
      Message preProcessingObject,
      boolean continueExecuting,
      boolean replaceIfFinal,
      boolean exceptionIfEmpty,
      int pageDestination,
      UssdServiceOp pageUssd) throws IllegalArgumentException
  {
    this.preProcessingObject = preProcessingObject;
    this.continueExecuting = continueExecuting;
    this.replaceIfFinal = replaceIfFinal;
    this.exceptionIfEmpty = exceptionIfEmpty;
    setPageDestination(pageDestination);
    setPageUssd(pageUssd);
  }

  public Message getPreProcessingObject() {
    return preProcessingObject;
  }

  public boolean isContinueExecuting() {
    return continueExecuting;
  }

  public boolean isReplaceIfFinal() {
    return replaceIfFinal;
  }

  public boolean isExceptionIfEmpty() {
    return exceptionIfEmpty;
  }

  public int getPageDestination() {
    return pageDestination;
  }

  /**
   * Only ADD_AS_ARRAY (1) and ADD_AS_OUTGOING (2) are accepted. Any other value, for example 0,
   * throws and leaves the previous value in place.
   */
  public void setPageDestination(int pageDestination) throws IllegalArgumentException {
    switch (pageDestination){
      case ADD_AS_ARRAY: this.pageDestination = pageDestination; break;
      case ADD_AS_OUTGOING: this.pageDestination = pageDestination; break;
      default: throw new IllegalArgumentException("Illegal page destination: " + pageDestination);
    }
  }

  public UssdServiceOp getPageUssd() {
    return pageUssd;
  }

  /**
   * null is handled before the switch because switching on a null enum throws
   * NullPointerException, and here it falls back to SMS. Of the other values, only SMS and USSRReq
   * are accepted.
   */
  public void setPageUssd(UssdServiceOp pageUssd) throws IllegalArgumentException {
    if(pageUssd == null) {
      this.pageUssd = UssdServiceOp.SMS;
      return;
    }
    switch (pageUssd){
      case SMS: this.pageUssd = pageUssd; break;
      case USSRReq: this.pageUssd = pageUssd; break;
      default: throw new IllegalArgumentException("Illegal page USSD: " + pageUssd);
    }
  }
}
