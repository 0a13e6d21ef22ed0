package mobi.torvarix.smpp.sme.slicer;

import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.Tag;

/**
 * Аналог UDHTextSlicer с использованием SAR параметров вместо UDH
 */
public class SarTextSlicer extends UDHTextSlicer {

  /**
   * The parts carry no header, so they keep 134 octets and 153 septets.
   */
  public SarTextSlicer() {
    Ucs2PartLen = 134;
    BinaryPartLen = 134;
    LatinPartLen = 153;
  }

  /**
   * Segment data goes into SAR TLVs, so esm_class and the body stay unchanged. The count and
   * sequence number are each cast to a single byte.
   */
  public void setPartInfo(Message part, short mr, int count, int seq) throws SmppException {
    part.setShortTLV(Tag.sar_msg_ref_num, mr);
    part.setByteTLV(Tag.sar_total_segments, (byte) count);
    part.setByteTLV(Tag.sar_segment_seqnum, (byte) seq);

  }
}
