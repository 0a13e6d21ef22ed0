// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: value of the torvarix_charging TLV.
package mobi.torvarix.smpp.api.types.torvarix;

import mobi.torvarix.smpp.api.types.ValuableEnum;

/**
 * Charging flag sent in the torvarix_charging TLV. Only NO (0) and YES (1) are known; the maker's other codes are
 * unknown.
 */
public enum Charging implements ValuableEnum {
  NO(0), YES(1);

  private final int value;

  Charging(int value) {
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
  public static Charging valueOf(int value) {
    for (Charging c : values())
      if (c.value == value)
        return c;
    return null;
  }
}
