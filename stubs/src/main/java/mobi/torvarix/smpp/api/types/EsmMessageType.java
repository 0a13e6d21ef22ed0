// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: message-type bits of esm_class.
package mobi.torvarix.smpp.api.types;

/**
 * Bits 5..2 of esm_class (SMPP 3.4 message types). Reserved bit patterns read as {@link #Default}; the raw byte
 * stays available through Message.getEsmClass().
 */
public enum EsmMessageType {
  Default(0x00),
  DeliveryReceipt(0x04),
  DeliveryAck(0x08),
  ManualAck(0x10),
  ConversationAbort(0x18),
  IntermediateNotification(0x20);

  /** The esm_class bits this enum covers. */
  public static final int MASK = 0x3C;

  private final int value;

  EsmMessageType(int value) {
    this.value = value;
  }

  /** The bits of this constant within esm_class. */
  public int getValue() {
    return value;
  }

  /** The constant for the message-type bits of an esm_class byte. */
  public static EsmMessageType valueOf(int esmClass) {
    int bits = esmClass & MASK;
    for (EsmMessageType t : values())
      if (t.value == bits)
        return t;
    return Default;
  }
}
