// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: the user data header of a short message.
package mobi.torvarix.smpp.api.pdu.udh;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A user data header: a list of information elements (IEI, data). It is kept apart from the message text and put in
 * front of it at wire time (length octet UDHL, then the elements). Elements read from the wire are kept as they are.
 */
public class UDH {

  /** IEI of the 8-bit-reference concatenation element, replaced by {@link #setConcat(Concat16)}. */
  private static final int IEI_CONCAT8 = 0x00;

  private static final class Element {
    final int iei;
    final byte[] data;

    Element(int iei, byte[] data) {
      this.iei = iei;
      this.data = data;
    }
  }

  private final List<Element> elements = new ArrayList<Element>();

  public UDH() {
  }

  /** Sets the concatenation element, replacing any earlier one (8- or 16-bit). */
  public void setConcat(Concat16 concat) {
    remove(IEI_CONCAT8);
    remove(Concat16.IEI);
    add(Concat16.IEI, concat.getData());
  }

  private void remove(int iei) {
    elements.removeIf(e -> e.iei == iei);
  }

  private void add(int iei, byte[] d) {
    elements.add(new Element(iei, d));
  }

  /** True if the header has no element. */
  public boolean isEmpty() {
    return elements.isEmpty();
  }

  /** The header as sent: UDHL octet followed by the elements. */
  public byte[] getBytes() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0);
    for (Element e : elements) {
      out.write(e.iei);
      out.write(e.data.length);
      out.write(e.data, 0, e.data.length);
    }
    byte[] b = out.toByteArray();
    b[0] = (byte) (b.length - 1);
    return b;
  }

  /** A copy with its own element list. */
  public UDH copy() {
    UDH u = new UDH();
    for (Element e : elements)
      u.add(e.iei, e.data.clone());
    return u;
  }

  /**
   * Reads the header at the start of <code>userData</code> (UDHL octet first). The header takes
   * <code>(userData[0] &amp; 0xFF) + 1</code> octets. Returns null if the data is too short or the elements do not fit.
   */
  public static UDH parse(byte[] userData) {
    if (userData == null || userData.length == 0)
      return null;
    int len = userData[0] & 0xFF;
    if (len + 1 > userData.length)
      return null;
    UDH u = new UDH();
    int p = 1;
    while (p < len + 1) {
      if (p + 2 > len + 1)
        return null;
      int iei = userData[p] & 0xFF;
      int l = userData[p + 1] & 0xFF;
      if (p + 2 + l > len + 1)
        return null;
      byte[] d = new byte[l];
      System.arraycopy(userData, p + 2, d, 0, l);
      u.add(iei, d);
      p += 2 + l;
    }
    return u;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("UDH[");
    for (Element e : elements) {
      if (sb.length() > 4)
        sb.append(' ');
      sb.append(String.format("%02X:", e.iei));
      for (byte b : e.data)
        sb.append(String.format("%02X", b & 0xFF));
    }
    return sb.append(']').toString();
  }
}
