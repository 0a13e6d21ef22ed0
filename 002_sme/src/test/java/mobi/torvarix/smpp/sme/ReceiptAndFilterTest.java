/*
 * Checks that delivery receipts and filtered incoming messages get an OK response and lead to no
 * reply. The two receipt tests run a full SME against the test SMSC and watch its log and submits.
 * The other two build an SmeEngine whose client adds each PDU to a list instead of sending it.
 * They call handlePDU directly and read that list right after each call.
 */
package mobi.torvarix.smpp.sme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.smpp.api.SmppClient;
import mobi.torvarix.smpp.api.pdu.DeliverSM;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.PDU;
import mobi.torvarix.smpp.api.pdu.Response;
import mobi.torvarix.smpp.api.pdu.data.Address;
import mobi.torvarix.smpp.api.types.Encoding;
import mobi.torvarix.smpp.api.types.Status;
import mobi.torvarix.smpp.sme.example.ReceiptHandlerExample;
import mobi.torvarix.smpp.sme.network.ReceiptHandler;

import org.junit.jupiter.api.Test;

/** Delivery receipts and the incoming filters: acknowledged with OK and not processed. */
class ReceiptAndFilterTest extends SmeTestBase {

  @Test
  void receiptIsAcknowledgedAndHandedToTheHandler() throws Exception {
    Properties config = config();
    config.setProperty("receipt.handler.class", ReceiptHandlerExample.class.getName());
    try (LogCapture log = new LogCapture(ReceiptHandlerExample.class)) {
      startSme(config);
      assertEquals(0, smsc.deliverReceipt("79001234567", "1234", "42"));
      assertTrue(log.waitFor("Receipt handled: ", 5000));
      // The test reads the first captured line as the handler's log of the receipt; 42 is the
      // message id passed to deliverReceipt.
      assertTrue(log.lines().get(0).contains("id:42 "));
    }
    // Checked after the capture is closed: a receipt must produce no submit within 300 ms.
    assertNull(smsc.nextSubmit(300));
  }

  @Test
  void receiptIsAcknowledgedAndSkippedWithoutAHandler() throws Exception {
    try (LogCapture log = new LogCapture(SmeEngine.class)) {
      startSme(config());
      assertEquals(0, smsc.deliverReceipt("79001234567", "1234", "42"));
      // With no handler configured, the engine logs the receipt as skipped, with its source
      // address and the reason RECEIPT.
      assertTrue(log.waitFor("FROM #79001234567. REASON: RECEIPT", 5000));
    }
    assertNull(smsc.nextSubmit(300));
  }

  /** An engine on config whose client, instead of sending, adds each PDU to sent. */
  private static SmeEngine engine(Properties config, List<PDU> sent) throws Exception {
    // Only send is overridden, and it just appends the PDU to sent, so the test can count
    // responses and replies.
    return new SmeEngine(config, new SmppClient(config, null) {
      public void send(PDU pdu) {
        sent.add(pdu);
      }
    });
  }

  @Test
  void filteredMessagesAreAcknowledgedAndSkipped() throws Exception {
    Properties config = config();
    // Both listed addresses count as SMSC addresses, and empty sources and binary payloads are
    // checked; each of the four messages below trips exactly one of these filters.
    config.setProperty("smsc.addresses", "79000000000,5555");
    config.setProperty("check.emptysourceaddr", "true");
    config.setProperty("check.binary", "true");
    List<PDU> sent = new ArrayList<PDU>();
    SmeEngine engine = engine(config, sent);
    try {
      DeliverSM binary = sms("79001234567");
      binary.setMessageData(new byte[] {1, 2, 3}, Encoding.Binary);
      for (DeliverSM filtered : new DeliverSM[] {sms("79000000000"), sms("5555"), sms(""), binary}) {
        // Cleared for each message, so exactly one PDU, the OK response, is counted per filtered
        // message.
        sent.clear();
        engine.handlePDU(filtered);
        assertEquals(1, sent.size(), filtered.toString());
        assertEquals(Status.OK, ((Response) sent.get(0)).getStatus());
      }
      sent.clear();
      engine.handlePDU(sms("79001234567"));
      // An unfiltered message yields two PDUs: the response first, then the default reply second.
      assertEquals(2, sent.size());
      assertEquals(DEFAULT_TEXT, ((Message) sent.get(1)).getMessage());
    } finally {
      engine.shutdown();
    }
  }

  @Test
  void receiptIsAnsweredOnceWhenTheHandlerFails() throws Exception {
    Properties config = config();
    config.setProperty("receipt.handler.class", FailingReceiptHandler.class.getName());
    List<PDU> sent = new ArrayList<PDU>();
    SmeEngine engine = engine(config, sent);
    try {
      DeliverSM receipt = sms("79001234567");
      // Esm class 0x04 marks the message as an SMSC delivery receipt, so it goes to the failing
      // handler.
      receipt.setEsmClass((byte) 0x04);
      engine.handlePDU(receipt);
      // Exactly one PDU, the OK response: the handler's exception must not cause a second response
      // or a reply.
      assertEquals(1, sent.size());
      assertEquals(Status.OK, ((Response) sent.get(0)).getStatus());
    } finally {
      engine.shutdown();
    }
  }

  public static class FailingReceiptHandler implements ReceiptHandler {

    public void init() {
    }

    public void handleReceipt(Message msg) {
      throw new IllegalStateException("receipt store unavailable");
    }
  }

  private static DeliverSM sms(String from) {
    DeliverSM m = new DeliverSM(false);
    m.setConnectionName("smsc1");
    m.setSourceAddress(new Address(0, 0, from));
    m.setDestinationAddress(new Address(0, 0, "1234"));
    m.setMessage("hello");
    return m;
  }
}
