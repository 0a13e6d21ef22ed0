// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: the 16-bit concatenation element of a UDH.
package mobi.torvarix.smpp.api.pdu.udh;

import mobi.torvarix.smpp.api.SmppException;

/**
 * Concatenated short message information element with a 16-bit reference (IEI 0x08, 4 data octets: reference high,
 * reference low, total parts, part number).
 */
public class Concat16 {

  static final int IEI = 0x08;

  private final int reference;
  private final int total;
  private final int seq;

  /**
   * @param reference 0..65535, the same for all parts of one message
   * @param total number of parts, 1..255
   * @param seq number of this part, 1..total
   * @throws SmppException if a value is out of range
   */
  public Concat16(int reference, int total, int seq) throws SmppException {
    if (reference < 0 || reference > 0xFFFF)
      throw new SmppException("Concat16 reference out of range: " + reference);
    if (total < 1 || total > 255 || seq < 1 || seq > total)
      throw new SmppException("Concat16 part " + seq + " of " + total + " out of range");
    this.reference = reference;
    this.total = total;
    this.seq = seq;
  }

  byte[] getData() {
    return new byte[] {(byte) (reference >> 8), (byte) reference, (byte) total, (byte) seq};
  }

  public String toString() {
    return "concat16(ref=" + reference + ", " + seq + '/' + total + ')';
  }
}
