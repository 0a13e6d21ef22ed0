// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: GSM 03.38 as a Java charset.
package mobi.torvarix.smpp.api.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMCharset;

/**
 * The GSM 03.38 default alphabet, unpacked (one septet per byte), as a <code>java.nio</code> charset so that
 * <code>String.getBytes(Encoding.Gsm7bit.getCharset())</code> works. Characters of the extension table are written
 * as two bytes (escape 0x1B + code). The table work is handed to cloudhopper's GSMCharset; this class only adapts
 * it to the JDK encoder/decoder loops. Unmappable characters become '?'.
 */
public final class Gsm7bitCharset extends Charset {

  /** The charset name, as returned by Encoding.Gsm7bit.getCharset(). */
  public static final String NAME = "X-GSM0338-UNPACKED";

  public static final Gsm7bitCharset INSTANCE = new Gsm7bitCharset();

  private static final int ESCAPE = 0x1B;

  private Gsm7bitCharset() {
    super(NAME, null);
  }

  public boolean contains(Charset cs) {
    return cs instanceof Gsm7bitCharset;
  }

  public CharsetDecoder newDecoder() {
    return new Decoder(this);
  }

  public CharsetEncoder newEncoder() {
    return new Encoder(this);
  }

  private static final class Encoder extends CharsetEncoder {

    Encoder(Charset cs) {
      super(cs, 1.0f, 2.0f);
    }

    protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
      while (in.hasRemaining()) {
        char c = in.get(in.position());
        if (Character.isHighSurrogate(c)) {
          if (in.remaining() < 2)
            return CoderResult.UNDERFLOW; // wait for the low half
          if (!Character.isLowSurrogate(in.get(in.position() + 1)))
            return CoderResult.malformedForLength(1);
          return CoderResult.unmappableForLength(2);
        }
        if (Character.isLowSurrogate(c))
          return CoderResult.malformedForLength(1);
        String s = String.valueOf(c);
        if (!GSMCharset.canRepresent(s))
          return CoderResult.unmappableForLength(1);
        byte[] b = CharsetUtil.CHARSET_GSM.encode(s);
        if (out.remaining() < b.length)
          return CoderResult.OVERFLOW;
        out.put(b);
        in.position(in.position() + 1);
      }
      return CoderResult.UNDERFLOW;
    }
  }

  private static final class Decoder extends CharsetDecoder {

    Decoder(Charset cs) {
      super(cs, 1.0f, 1.0f);
    }

    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
      while (in.hasRemaining()) {
        int pos = in.position();
        byte b = in.get(pos);
        if ((b & 0x80) != 0)
          return CoderResult.malformedForLength(1); // not a septet
        byte[] seq;
        if (b == ESCAPE) {
          if (in.remaining() < 2)
            return CoderResult.UNDERFLOW; // wait for the escaped code
          seq = new byte[] {b, in.get(pos + 1)};
        } else {
          seq = new byte[] {b};
        }
        String s = CharsetUtil.CHARSET_GSM.decode(seq);
        if (out.remaining() < s.length())
          return CoderResult.OVERFLOW;
        out.put(s);
        in.position(pos + seq.length);
      }
      return CoderResult.UNDERFLOW;
    }
  }
}
