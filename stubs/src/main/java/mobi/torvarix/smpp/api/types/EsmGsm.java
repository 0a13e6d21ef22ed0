// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: GSM feature bits of esm_class.
package mobi.torvarix.smpp.api.types;

/**
 * Bits 7..6 of esm_class: UDH indicator (0x40) and reply path (0x80). The constant name UDHAndReplayPath is the one
 * the callers use.
 */
public enum EsmGsm {
  Default(0x00), UDH(0x40), ReplyPath(0x80), UDHAndReplayPath(0xC0);

  /** The esm_class bits this enum covers. */
  public static final int MASK = 0xC0;

  private final int value;

  EsmGsm(int value) {
    this.value = value;
  }

  /** The bits of this constant within esm_class. */
  public int getValue() {
    return value;
  }

  public boolean hasUdh() {
    return (value & 0x40) != 0;
  }

  public boolean hasReplyPath() {
    return (value & 0x80) != 0;
  }

  /** The constant for the GSM bits of an esm_class byte. */
  public static EsmGsm valueOf(int esmClass) {
    int bits = esmClass & MASK;
    for (EsmGsm g : values())
      if (g.value == bits)
        return g;
    return Default; // not reached: all four combinations exist
  }
}
