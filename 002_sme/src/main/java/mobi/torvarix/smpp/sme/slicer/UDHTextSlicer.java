package mobi.torvarix.smpp.sme.slicer;

import java.io.UnsupportedEncodingException;

import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.udh.Concat16;
import mobi.torvarix.smpp.api.pdu.udh.UDH;
import mobi.torvarix.smpp.api.types.Encoding;
import mobi.torvarix.smpp.api.types.EsmGsm;
import mobi.torvarix.smpp.api.types.Tag;

import org.apache.log4j.Logger;

public class UDHTextSlicer extends AbstractTextSlicer {

  static Logger logger = Logger.getLogger(UDHTextSlicer.class);    

  /**
   * The limits are compared with the byte length of the message data. For LATIN1 the length of the
   * text encoded in GSM 7-bit is used instead. The smaller part sizes leave room for the header
   * that setPartInfo adds: the 16-bit concatenation header takes 7 of the 140 octets (8 of the 160
   * septets), and a UCS2 part keeps an even length.
   */
  protected int Ucs2MaxLen = 140;
  protected int Ucs2PartLen = 132;
  protected int BinaryMaxLen = 140;
  protected int BinaryPartLen = 133;
  protected int LatinMaxLen = 160;
  protected int LatinPartLen = 152;

  public Message slice(Message original) {
    if(original == null) return null;
    byte[] messageData = original.getMessageData();
    // Messages with no data, and messages that must not be sliced, are returned unchanged.
    if(messageData != null && canSlice(original))
      switch(original.getEncoding()) {
          case UCS2:
            if(messageData.length>Ucs2MaxLen)
              return sliceUcs2Message(original);
            else
              return original;
          case Binary:
          case Octet:
            if(messageData.length>BinaryMaxLen)
              return sliceBinaryMessage(original);
            else
              return original;
          case LATIN1:
            try {
              // LATIN1 is measured in GSM 7-bit because sliceLatinMessage converts the text to
              // that encoding before cutting it.
              if(original.getMessage().getBytes(Encoding.Gsm7bit.getCharset()).length>LatinMaxLen)
                return sliceLatinMessage(original);
              else
                return original;
            } catch (UnsupportedEncodingException e) {
              logger.warn("Encoding not supported.", e);
              return original;
            }
          case Gsm7bit:
            try {
              if(messageData.length>LatinMaxLen)
                return sliceLatinMessage(original);
              else
                return original;
            } catch (UnsupportedEncodingException e) {
              logger.warn("Encoding not supported.", e);
              return original;
            }
          default:
            return original;
        }
    else
      return original;
  }

  /**
   * USSD messages are never sliced, and neither are messages that already carry a UDH or a SAR
   * reference.
   */
  private static boolean canSlice(Message message) {
    if(message.hasUssdServiceOp())
      return false;

    if(message.getEsmGsm().hasUdh()) {
      if(logger.isDebugEnabled())
        logger.debug("Message contains UDH. Could not slice. \""+message.getMessage()+'"');
      return false;
    }
    if(message.hasTLV(Tag.sar_msg_ref_num)) {
      if(logger.isDebugEnabled())
        logger.debug("Message contains SAR. Could not slice. \""+message.getMessage()+'"');
      return false;
    }
    return true;
  }

  private Message sliceLatinMessage(Message message) throws UnsupportedEncodingException {
    // Если one-byte encoding конвертируется в GSM7, то следует вычислить реальную длину сообщения в gsm.
    if(message.getEncoding() == Encoding.LATIN1) {
      byte [] data = message.getMessage().getBytes(Encoding.Gsm7bit.getCharset());
      // This replaces the data of the original message itself, so all parts come out as GSM 7-bit.
      message.setMessageData(data, Encoding.Gsm7bit);
    }
    return sliceMessage(message, LatinPartLen);
  }

  private Message sliceUcs2Message(Message message) {
    return sliceMessage(message, Ucs2PartLen);
  }

  private Message sliceBinaryMessage(Message message) {
    return sliceMessage(message, BinaryPartLen);
  }

  private Message sliceMessage(Message message, int segmentSize) {
    byte[] messageData = message.getMessageData();
    int ln = messageData.length;
    // This is ceiling division. For example, 300 bytes with 132-byte parts gives 3 parts of 132,
    // 132 and 36 bytes.
    int count = (short) ((ln + segmentSize -1)/segmentSize);
    // All parts share one reference so the receiver can group them.
    short mr = getMR();
    try{
      Message
          head=null,
          last=null;
      for(int i =0; i < count; i++) {
        byte [] msgdata = new byte[ln -i*segmentSize > segmentSize ? segmentSize : ln-i*segmentSize];
        System.arraycopy(messageData, i*segmentSize, msgdata,0,msgdata.length);
        // Each part is a copy of the original, so it keeps the original's fields apart from those
        // reset below.
        Message part = message.copy();
        setPartInfo(part, mr, count, i+1);
        part.setMessageData(msgdata, message.getEncoding());
        part.setConnectionName(message.getConnectionName());
        if(head == null) {
          head = last = part;
        }else {
          // Later parts are reachable only through the "nextInSeq" app info, so the caller must
          // follow that chain from the head.
          last.setAppInfo("nextInSeq", part);
          last = part;
        }
      }
      return head;
    }catch (SmppException e) {
      logger.error("Impossible exception", e);
      return null;
    }
  }

  /**
   * Метод устанавливается набор обязательных полей, связанных с сегментированием
   * и идентификацией сообщения.
   * @param part сегмент сообщения
   * @param mr уникальная ссылка на сегментированное сообщение
   * @param count кол-во сегментов в сообщении
   * @param seq номер текущего сегмента
   * @throws SmppException если возникла какая-то проблема
   */
  public void setPartInfo(Message part, short mr, int count, int seq) throws SmppException {
    // The reply path flag is kept when the UDH indicator is set.
    part.setEsmGsm(part.getEsmGsm().hasReplyPath() ? EsmGsm.UDHAndReplayPath : EsmGsm.UDH);
    UDH udh = part.getUdh();
    // The mask maps the short reference to 0..65535.
    udh.setConcat(new Concat16(mr&0xffff, count, seq));
  }

}
