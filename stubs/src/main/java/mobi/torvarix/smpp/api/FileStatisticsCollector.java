// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: how a message body is written to statistics.
package mobi.torvarix.smpp.api;

import mobi.torvarix.smpp.api.pdu.Message;

/**
 * Only the helper the project calls: the text to record for a message.
 */
public final class FileStatisticsCollector {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private FileStatisticsCollector() {
  }

  /** The decoded text for a text encoding, otherwise the message data (without UDH) in upper-case hex. */
  public static String getMessageBody(Message msg) {
    if (msg.getEncoding().isPrintable())
      return msg.getMessage();
    byte[] data = msg.getMessageData();
    StringBuilder sb = new StringBuilder(data.length * 2);
    for (byte b : data)
      sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
    return sb.toString();
  }
}
