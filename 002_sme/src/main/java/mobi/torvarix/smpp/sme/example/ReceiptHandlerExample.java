/*
 * Implements the receipt handler callbacks by logging only: init() writes a debug line, and each
 * receipt passed to handleReceipt is written at info level in its text form.
 */
package mobi.torvarix.smpp.sme.example;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.sme.InitializationException;
import mobi.torvarix.smpp.sme.network.ReceiptHandler;

import org.apache.log4j.Logger;

public class ReceiptHandlerExample implements ReceiptHandler {

  public ReceiptHandlerExample() {
  }

  static Logger logger = Logger.getLogger(ReceiptHandlerExample.class);

  public void init()
           throws InitializationException {
    logger.debug("ReceiptHandlerExample.init()");
  }

  public void handleReceipt(Message msg) {
    logger.info("Receipt handled: "+msg.toString());
  }
}
