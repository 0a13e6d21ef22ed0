// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: SMPP data_coding values and their charsets.
package mobi.torvarix.smpp.api.types;

import mobi.torvarix.smpp.api.charset.Gsm7bitCharset;

/**
 * The data_coding values a message can carry, with the name of the Java charset that encodes the text.
 * Gsm7bit names the GSM 03.38 charset shipped with these stand-ins (one septet per byte, see
 * {@link Gsm7bitCharset}); it is found by <code>String.getBytes(name)</code> through the registered CharsetProvider.
 * Octet and Binary carry no text: their charset, ISO-8859-1, only maps bytes to chars one to one.
 */
public enum Encoding {
  Gsm7bit(0x00, Gsm7bitCharset.NAME, true),
  IA5(0x01, "US-ASCII", true),
  Octet(0x02, "ISO-8859-1", false),
  LATIN1(0x03, "ISO-8859-1", true),
  Binary(0x04, "ISO-8859-1", false),
  UCS2(0x08, "UTF-16BE", true);

  private final int value;
  private final String charset;
  private final boolean printable;

  Encoding(int value, String charset, boolean printable) {
    this.value = value;
    this.charset = charset;
    this.printable = printable;
  }

  /** The data_coding byte. */
  public int getValue() {
    return value;
  }

  /** The name of the charset for <code>String.getBytes(String)</code> / <code>new String(byte[], String)</code>. */
  public String getCharset() {
    return charset;
  }

  /** True for encodings that carry text. */
  public boolean isPrintable() {
    return printable;
  }

  /** The constant for a data_coding value, null if the value is not one of these. */
  public static Encoding valueOf(int dataCoding) {
    for (Encoding e : values())
      if (e.value == dataCoding)
        return e;
    return null;
  }
}
