/*
 * Checks how per-connector slicers split a long default reply into SMS parts at the test SMSC.
 * Each case sets the slicer and the reply, sends one SMS and collects the expected number of
 * parts. For each part it checks the concatenation data (a UDH in the text, SAR TLVs, or none) and
 * the length of the user text. It also checks that the parts join back into the reply. A second
 * test checks that USSD replies and short replies are not split.
 */
package mobi.torvarix.smpp.sme;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import smsc.SmscStandIn.Submit;

/** Slicers per connector (smpp.connector.smsc1.slicer) on a long reply (the default reply here): 200 GSM 7-bit characters, or 100 UCS2 ones (200 octets). */
class SlicingTest extends SmeTestBase {

  private static final String LONG = "0123456789".repeat(20);
  /**
   * SMPP TLV tags for sar_msg_ref_num, sar_total_segments and sar_segment_seqnum.
   */
  private static final short SAR_REF = 0x020C, SAR_TOTAL = 0x020E, SAR_SEQ = 0x020F;

  private void startSme(String slicer, String reply) throws Exception {
    Properties config = config();
    config.setProperty("default.request.processor.message", reply);
    config.setProperty("smpp.connector.smsc1.slicer", "mobi.torvarix.smpp.sme.slicer." + slicer);
    config.setProperty("request.processor.short", NameReplyProcessor.class.getName());
    // Processor "short" on destination 2000 answers with its own name, which is short enough to be
    // sent whole.
    config.setProperty("request.processor.short.masks", "2000");
    startSme(config);
  }

  @ParameterizedTest
  @CsvSource({"UDHTextSlicer, udh, 0123456789, 152 48", "UDHTextSlicer, udh, Жизнь, 66 34", "SarTextSlicer, sar, 0123456789, 153 47",
          "ZTETextSlicer, none, 0123456789, 140 60"})
  void longSmsReplyReachesTheSmscInPartsInOrder(String slicer, String partInfo, String unit, String sizes) throws Exception {
    String reply = unit.repeat(20);
    startSme(slicer, reply);
    String[] size = sizes.split(" ");
    assertEquals(0, smsc.deliverSms("79001234567", "1234", "hi"));
    List<Submit> parts = next(size.length);
    StringBuilder text = new StringBuilder();
    String ref = null;
    for (int i = 0; i < parts.size(); i++) {
      Submit p = parts.get(i);
      String t = p.text;
      // Total parts and part number as two hex octets; for example, the first of two parts gives
      // 0201, which the UDH must end with.
      String seq = String.format("%02X%02X", size.length, i + 1);
      if (partInfo.equals("udh")) { // 16-bit concatenation: 06 08 04 ref ref total seq
        assertEquals(0x40, p.esmClass & 0x40);
        // The test SMSC renders the UDH as hex inside "[udh ...]" ahead of the text; the reference
        // is the two octets that follow 060804.
        String udh = t.substring("[udh ".length(), t.indexOf(']'));
        assertTrue(udh.startsWith("060804") && udh.endsWith(seq), udh);
        assertTrue(ref == null || ref.equals(udh.substring(6, 10)), "one reference");
        ref = udh.substring(6, 10);
        // Skips the "] " so that only the user text is left for the length check and the join.
        t = t.substring(t.indexOf(']') + 2);
      } else if (partInfo.equals("sar")) {
        assertEquals(0, p.esmClass & 0x40);
        assertArrayEquals(new byte[] {(byte) size.length}, p.tlvs.get(SAR_TOTAL));
        assertArrayEquals(new byte[] {(byte) (i + 1)}, p.tlvs.get(SAR_SEQ));
        String r = Arrays.toString(p.tlvs.get(SAR_REF));
        assertTrue(ref == null || ref.equals(r), "one reference");
        ref = r;
      } else {
        assertEquals(0, p.esmClass & 0x40);
        assertFalse(p.tlvs.containsKey(SAR_REF));
      }
      assertEquals(Integer.parseInt(size[i]), t.length());
      text.append(t);
    }
    assertEquals(reply, text.toString());
    assertNull(smsc.nextSubmit(300));
  }

  @Test
  void shortAndUssdRepliesStayWhole() throws Exception {
    startSme("UDHTextSlicer", LONG);
    assertEquals(0, smsc.deliverUssd("79001234567", "100", "*100#"));
    Submit ussd = smsc.nextSubmit(5000);
    assertEquals(LONG, ussd.text);
    assertEquals(0, ussd.esmClass);
    // The single reply's text is the processor's name, so the one-element list prints as [short].
    assertEquals("[short]", sms("2000", "hi", 1).toString());
    assertNull(smsc.nextSubmit(300));
  }
}
