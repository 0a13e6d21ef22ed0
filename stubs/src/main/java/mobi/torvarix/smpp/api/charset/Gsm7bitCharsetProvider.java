// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: makes the GSM 03.38 charset findable by name.
package mobi.torvarix.smpp.api.charset;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * Registered in META-INF/services/java.nio.charset.spi.CharsetProvider, so that
 * <code>Charset.forName(Gsm7bitCharset.NAME)</code> finds {@link Gsm7bitCharset} when this jar is on the
 * class path.
 */
public class Gsm7bitCharsetProvider extends CharsetProvider {

  public Iterator<Charset> charsets() {
    return Collections.<Charset>singletonList(Gsm7bitCharset.INSTANCE).iterator();
  }

  public Charset charsetForName(String charsetName) {
    return Gsm7bitCharset.NAME.equalsIgnoreCase(charsetName) ? Gsm7bitCharset.INSTANCE : null;
  }
}
