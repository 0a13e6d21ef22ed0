// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: the TLV tags the project uses.
package mobi.torvarix.smpp.api.types;

/**
 * TLV (optional parameter) tags.
 * <p>
 * Standard SMPP 3.4 tags:
 * <pre>
 *   sar_msg_ref_num          0x020C  (short)
 *   sar_total_segments       0x020E  (byte)
 *   sar_segment_seqnum       0x020F  (byte)
 *   message_payload          0x0424  (octets)
 *   ussd_service_op          0x0501  (byte)
 * </pre>
 * Vendor tags, in SMPP's vendor-specific range 0x1400-0x3FFF. Their real codes are not known; these fixed
 * codes are the stand-in's own choice and must match what the SMSC side expects:
 * <pre>
 *   torvarix_transaction_id                    0x1401  (C-octet string)
 *   torvarix_message_content_type              0x1402  (C-octet string)
 *   torvarix_expected_message_content_type     0x1403  (C-octet string)
 *   torvarix_message_transport_type            0x1404  (byte, TransportType)
 *   torvarix_expected_message_transport_type   0x1405  (byte, TransportType)
 *   torvarix_charging                          0x1406  (byte, Charging)
 *   torvarix_dialog_directive                  0x1407  (byte, DialogDirective bit set)
 * </pre>
 */
public enum Tag {
  sar_msg_ref_num(0x020C),
  sar_total_segments(0x020E),
  sar_segment_seqnum(0x020F),
  message_payload(0x0424),
  ussd_service_op(0x0501),
  torvarix_transaction_id(0x1401),
  torvarix_message_content_type(0x1402),
  torvarix_expected_message_content_type(0x1403),
  torvarix_message_transport_type(0x1404),
  torvarix_expected_message_transport_type(0x1405),
  torvarix_charging(0x1406),
  torvarix_dialog_directive(0x1407);

  private final short tag;

  Tag(int tag) {
    this.tag = (short) tag;
  }

  /** The wire code of the tag. */
  public short getTag() {
    return tag;
  }

  /** The constant for a wire code, null if the tag is not one of these. */
  public static Tag valueOf(short tag) {
    for (Tag t : values())
      if (t.tag == tag)
        return t;
    return null;
  }
}
