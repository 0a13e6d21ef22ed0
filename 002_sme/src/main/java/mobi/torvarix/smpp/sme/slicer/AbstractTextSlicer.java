package mobi.torvarix.smpp.sme.slicer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the text slicers. getMR gives each sliced message its own 16-bit reference.
 */
public abstract class AbstractTextSlicer implements TextSlicer {

  private static final AtomicInteger reference = new AtomicInteger();

  protected short getMR() {
    return (short)reference.incrementAndGet();
  }
}
