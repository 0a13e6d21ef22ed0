// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: messaging-mode bits of esm_class.
package mobi.torvarix.smpp.api.types;

/**
 * Bits 1..0 of esm_class. {@link #Forward} is SMPP's transaction (forward) mode.
 */
public enum EsmMessagingMode {
  Default(0x00), Datagram(0x01), Forward(0x02), StoreAndForward(0x03);

  /** The esm_class bits this enum covers. */
  public static final int MASK = 0x03;

  private final int value;

  EsmMessagingMode(int value) {
    this.value = value;
  }

  /** The bits of this constant within esm_class. */
  public int getValue() {
    return value;
  }
}
