package mobi.torvarix.smpp.sme.slicer;

import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.pdu.Message;

public class ChinaSimpleSlicer extends UDHTextSlicer {

  /**
   * Every limit is 70 bytes, so a part is never bigger than the single-message limit.
   */
  public ChinaSimpleSlicer() {
    Ucs2MaxLen = 70;
    Ucs2PartLen = 70;
    BinaryMaxLen = 70;
    BinaryPartLen = 70;
    LatinMaxLen = 70;
    LatinPartLen = 70;

  }

  public void setPartInfo(Message part, short mr, int count, int seq) throws
      SmppException {
    // nothing - we do not use UDH or other references elements
  }
}
