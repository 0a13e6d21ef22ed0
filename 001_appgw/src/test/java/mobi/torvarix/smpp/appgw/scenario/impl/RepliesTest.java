/*
 * Checks what the gateway puts on its replies besides text: the TLVs a features page sets, an
 * extra SMS scheduled after the dialog reply, and the typed bundle values read by Typed, an
 * executor the lab scenario uses. Typed reads every value once in init and replies with the same
 * joined text on each execute. The tests take the messages of a Response in order and read raw TLV
 * bytes by tag.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import static mobi.torvarix.smpp.appgw.Gateway.text;
import static mobi.torvarix.smpp.appgw.Gateway.ussd;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.Tag;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.appgw.Gateway;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.resources.ScenarioResourceBundleException;
import mobi.torvarix.smpp.appgw.session.Session;
import mobi.torvarix.smpp.sme.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Replies with TLVs, a separate SMS, and bundle values handed to an executor.
 */
class RepliesTest extends Gateway {

  /** Replies the values of the bundle's str, int, long, double and date. */
  public static class Typed extends ResourcesExecutorBase {
    /**
     * Built in init, so a missing or wrongly typed key fails the executor's setup rather than a
     * request.
     */
    private String text;

    @Override
    public void init(Properties properties) throws ScenarioInitializationException {
      super.init(properties);
      try {
        // The values are joined with single spaces in the order str, int, long, double, date, and
        // the date is formatted as yyyy-MM-dd, giving "Hello 3 9000000000 0.5 2024-02-29" in the
        // test.
        text = resources.getString("greeting") + ' ' + resources.getInt("count") + ' ' + resources.getLong("big")
            + ' ' + resources.getDouble("ratio") + ' ' + new SimpleDateFormat("yyyy-MM-dd").format(resources.getDate("day"));
      } catch (ScenarioResourceBundleException e) {
        // Bundle errors are rethrown as the initialization exception that init declares.
        throw new ScenarioInitializationException("No such resource", e);
      }
    }

    @Override
    public String getResourcePrefix() {
      return "";
    }

    public ExecutorResponse execute(Session session, Message request) {
      // The same text on every request, whatever the session or request.
      return new ExecutorResponse(true, new String[] {text});
    }
  }

  private static byte[] tlv(Message m, Tag tag) {
    // The raw bytes of a TLV looked up by its numeric tag, so single-byte values are compared as
    // arrays.
    return m.getTLVs().get(tag.getTag());
  }

  /** The dialog's reply carries the TLVs of SetExtraTLV; the SMS goes about 10 s later. */
  @Test
  void smsPageRepliesWithItsTlvsAndSendsDelayedSms() throws Exception {
    gateway = Gateway.start(Gateway.config());
    gateway.process(ussd(ABONENT, Gateway.FEATURES, UssdServiceOp.PSSRInd, "*200#"));

    // Choice 8 yields two messages: the dialog reply first, then the SMS.
    Message[] messages = gateway.process(ussd(ABONENT, Gateway.FEATURES, UssdServiceOp.USSRConf, "8")).getMessages();
    assertEquals(2, messages.length);
    Message reply = messages[0];
    assertEquals("An SMS is on its way.\n0 Menu", reply.getMessage());
    assertEquals(UssdServiceOp.USSRReq, reply.getUssdServiceOp());
    // The USSD reply has charging 0 and transport type 1; the SMS below has transport type 0.
    assertArrayEquals(new byte[] {0}, tlv(reply, Tag.torvarix_charging));
    assertEquals("menu", reply.getStringTLV(Tag.torvarix_message_content_type));
    assertArrayEquals(new byte[] {1}, tlv(reply, Tag.torvarix_message_transport_type));
    assertEquals("command", reply.getStringTLV(Tag.torvarix_expected_message_content_type));
    assertArrayEquals(new byte[] {1}, tlv(reply, Tag.torvarix_expected_message_transport_type));

    Message sms = messages[1];
    assertEquals("Hello from the features demo, *200#.", sms.getMessage());
    assertFalse(sms.hasUssdServiceOp());
    // The SMS goes from the service address to the subscriber, the reverse of the request.
    assertEquals(ABONENT, sms.getDestinationAddress().toString());
    assertEquals(Gateway.FEATURES, sms.getSourceAddress().toString());
    assertArrayEquals(new byte[] {0}, tlv(sms, Tag.torvarix_message_transport_type));
    assertEquals("features_SMSTEXT", sms.getStringTLV(Tag.torvarix_message_content_type));
    assertArrayEquals(new byte[] {0}, tlv(sms, Tag.torvarix_charging));
    // The first 12 characters of the SMPP schedule time are its yyMMddHHmmss part; the rest of the
    // time string is not parsed.
    LocalDateTime at = LocalDateTime.parse(sms.getScheduleDeliveryTime().substring(0, 12),
        DateTimeFormatter.ofPattern("yyMMddHHmmss"));
    long delay = Duration.between(LocalDateTime.now(), at).getSeconds();
    // Whole seconds are truncated here, so a 10 s delay read a moment later can come out as 9 or
    // 8, hence the range.
    assertTrue(delay >= 8 && delay <= 10, "delay " + delay);
  }

  @Test
  void bundleValuesOfEachTypeReachTheExecutor(@TempDir Path dir) throws Exception {
    gateway = Gateway.start(Gateway.configWithLab(dir));
    gateway.process(ussd(ABONENT, Gateway.LAB, UssdServiceOp.PSSRInd, "*300#"));

    // Choice 2 of the lab menu runs Typed.
    Response typed = gateway.process(ussd(ABONENT, Gateway.LAB, UssdServiceOp.USSRConf, "2"));
    assertEquals("Hello 3 9000000000 0.5 2024-02-29", text(typed));
  }
}
