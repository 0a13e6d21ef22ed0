package mobi.torvarix.smpp.sme.slicer;

import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.pdu.Message;

public class ZTETextSlicer extends UDHTextSlicer {

  /**
   * LATIN1 and GSM 7-bit messages over 140 bytes are cut into 140-byte parts. UCS2 and binary
   * messages over 140 bytes are cut into 134-byte parts; the parts carry no header.
   */
  public ZTETextSlicer() {
    LatinMaxLen = 140;
    LatinPartLen = 140;
    Ucs2PartLen = 134;
    BinaryPartLen = 134;
  }

  public void setPartInfo(Message part, short mr, int count, int seq) throws SmppException {
    // сегменты не получают информации о сегментации
  }



}
