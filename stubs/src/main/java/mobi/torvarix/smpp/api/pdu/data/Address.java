// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: an SME address (TON, NPI, value) and its string form.
package mobi.torvarix.smpp.api.pdu.data;

import java.io.Serializable;

/**
 * An SME address: type of number (TON), numbering plan (NPI) and the address value. Immutable.
 * <p>
 * String form (parsed by {@link #Address(String)}, printed by {@link #toString()}, which parses back to an equal
 * Address):
 * <ul>
 * <li><code>12345</code>, <code>smsc1</code> - TON/NPI not specified (TON 0, NPI 0 "unknown" on the wire);</li>
 * <li><code>+79001234567</code> - international ISDN number: TON 1, NPI 1;</li>
 * <li><code>.ton.npi.value</code> - explicit, e.g. <code>.5.0.Info</code> (alphanumeric). <code>.1.1.x</code> is the
 * same as <code>+x</code> and <code>.0.0.x</code> the same as <code>x</code>; toString() prints those short forms.</li>
 * </ul>
 * The value is 0..64 printable ASCII characters (0x20..0x7E). In masks (see MaskMap) <code>?</code> stands for one
 * character and <code>*</code> for any rest; <code>*</code> alone matches every address.
 * <p>
 * Two addresses are equal when TON, NPI and value are equal. An Address never equals a String.
 */
public class Address implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Longest value accepted (the source_addr limit of data_sm). */
  private static final int MAX_LENGTH = 64;

  private final int ton;
  private final int npi;
  private final String value;

  /**
   * Parses the string form described above.
   * @throws InvalidAddressFormatException for null, a malformed explicit form, TON/NPI outside 0..255, a value longer
   *         than 64 characters or with characters outside 0x20..0x7E.
   */
  public Address(String address) throws InvalidAddressFormatException {
    if (address == null)
      throw new InvalidAddressFormatException("Address is null");
    int t = 0, n = 0;
    String v;
    if (address.startsWith("+")) {
      t = 1;
      n = 1;
      v = address.substring(1);
    } else if (address.startsWith(".")) {
      int p1 = address.indexOf('.', 1);
      int p2 = p1 < 0 ? -1 : address.indexOf('.', p1 + 1);
      if (p2 < 0)
        throw new InvalidAddressFormatException("Invalid address \"" + address + "\": expected .ton.npi.value");
      t = parseByte(address, address.substring(1, p1), "TON");
      n = parseByte(address, address.substring(p1 + 1, p2), "NPI");
      v = address.substring(p2 + 1);
    } else {
      v = address;
    }
    String err = checkValue(v);
    if (err != null)
      throw new InvalidAddressFormatException("Invalid address \"" + address + "\": " + err);
    this.ton = t;
    this.npi = n;
    this.value = v;
  }

  public Address(Address other) {
    this.ton = other.ton;
    this.npi = other.npi;
    this.value = other.value;
  }

  /**
   * Wire hook for the SMPP client: an address from the wire fields. TON 0 with NPI 0 is an address with TON/NPI not
   * specified.
   * @throws IllegalArgumentException for TON/NPI outside 0..255 or a value the string form does not allow.
   */
  public Address(int ton, int npi, String value) {
    if (ton < 0 || ton > 255 || npi < 0 || npi > 255)
      throw new IllegalArgumentException("TON/NPI out of range: " + ton + "/" + npi);
    String err = checkValue(value);
    if (err != null)
      throw new IllegalArgumentException("Invalid address value \"" + value + "\": " + err);
    this.ton = ton;
    this.npi = npi;
    this.value = value;
  }

  private static int parseByte(String address, String s, String what) throws InvalidAddressFormatException {
    try {
      int i = Integer.parseInt(s);
      if (i >= 0 && i <= 255)
        return i;
    } catch (NumberFormatException e) {
      // reported below
    }
    throw new InvalidAddressFormatException("Invalid address \"" + address + "\": bad " + what + " \"" + s + '"');
  }

  private static String checkValue(String v) {
    if (v == null)
      return "value is null";
    if (v.length() > MAX_LENGTH)
      return "longer than " + MAX_LENGTH + " characters";
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (c < 0x20 || c > 0x7E)
        return "character 0x" + Integer.toHexString(c) + " not allowed";
    }
    return null;
  }

  /** Wire hook for the SMPP client: the type of number (0 when not specified). */
  public int getTon() {
    return ton;
  }

  /** Wire hook for the SMPP client: the numbering plan indicator (0 when not specified). */
  public int getNpi() {
    return npi;
  }

  /** True unless TON and NPI are both 0. */
  public boolean isTonNpiSpecified() {
    return ton != 0 || npi != 0;
  }

  /** The address value (digits or alphanumeric) without any decoration. */
  public String getAddress() {
    return value;
  }

  /**
   * The value in a form that does not depend on how the address was written: the value without a leading '+'.
   * <code>+79001234567</code>, <code>79001234567</code> and <code>.1.1.+79001234567</code> all give
   * <code>79001234567</code>.
   */
  public String getUnifiedAddress() {
    return value.startsWith("+") ? value.substring(1) : value;
  }

  /**
   * The decoration that {@link #toString()} puts before the value: "+" for TON 1/NPI 1, ".ton.npi." for other
   * specified TON/NPI (e.g. ".5.0."), "" when TON/NPI are not specified. So <code>toString()</code> equals
   * <code>getAddressPrefix() + getAddress()</code>.
   */
  public String getAddressPrefix() {
    if (ton == 1 && npi == 1)
      return "+";
    // A plain value that itself starts with '+' or '.' needs the explicit form to parse back.
    if (isTonNpiSpecified() || value.startsWith("+") || value.startsWith("."))
      return "." + ton + '.' + npi + '.';
    return "";
  }

  /** The length of the value. */
  public int length() {
    return value.length();
  }

  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof Address))
      return false;
    Address a = (Address) o;
    return ton == a.ton && npi == a.npi && value.equals(a.value);
  }

  public int hashCode() {
    return value.hashCode() * 31 + ton * 256 + npi;
  }

  /** The string form, see the class comment. */
  public String toString() {
    return getAddressPrefix() + value;
  }
}
