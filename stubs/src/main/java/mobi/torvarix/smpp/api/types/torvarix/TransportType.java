// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: value of the transport-type TLVs.
package mobi.torvarix.smpp.api.types.torvarix;

import mobi.torvarix.smpp.api.types.ValuableEnum;

/**
 * Transport of a message, sent in the torvarix_message_transport_type and torvarix_expected_message_transport_type
 * TLVs: SMS (0) or USSD (1).
 */
public enum TransportType implements ValuableEnum {
  SMS(0), USSD(1);

  private final int value;

  TransportType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  @SuppressWarnings("rawtypes")
  public Enum enumOf(int i) {
    return valueOf(i);
  }

  /** The constant for a code, null for an unknown code. */
  public static TransportType valueOf(int value) {
    for (TransportType t : values())
      if (t.value == value)
        return t;
    return null;
  }
}
