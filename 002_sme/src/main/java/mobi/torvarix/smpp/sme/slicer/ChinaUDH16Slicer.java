/*
 * Configures the UDH slicer to split messages over 70 bytes into 62-byte parts.
 */
package mobi.torvarix.smpp.sme.slicer;

public class ChinaUDH16Slicer extends UDHTextSlicer {

  public ChinaUDH16Slicer() {
    Ucs2MaxLen = 70;
    Ucs2PartLen = 62;

    LatinMaxLen = 70;
    LatinPartLen = 62;

    BinaryMaxLen = 70;
    BinaryPartLen = 62;
  }

}
