// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: a short message (submit_sm, deliver_sm, data_sm) with text, addresses and TLVs.
package mobi.torvarix.smpp.api.pdu;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMCharset;

import mobi.torvarix.smpp.api.charset.Gsm7bitCharset;
import mobi.torvarix.smpp.api.pdu.data.Address;
import mobi.torvarix.smpp.api.pdu.data.InvalidAddressFormatException;
import mobi.torvarix.smpp.api.pdu.udh.UDH;
import mobi.torvarix.smpp.api.types.Encoding;
import mobi.torvarix.smpp.api.types.EsmGsm;
import mobi.torvarix.smpp.api.types.EsmMessageType;
import mobi.torvarix.smpp.api.types.EsmMessagingMode;
import mobi.torvarix.smpp.api.types.Tag;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.api.types.ValuableEnum;
import mobi.torvarix.smpp.api.util.Translit;

import org.apache.log4j.Logger;

/**
 * A short message: addresses, esm_class, data_coding, text (payload plus an optional UDH kept apart), TLVs and the
 * other submit/deliver fields.
 * <p>
 * Text: the payload is held in the form of its encoding; for GSM 7-bit that is one septet per byte (unpacked, the
 * escape 0x1B of extension characters included). {@link #setMessage(String)} picks UCS2 for text with a character
 * above 0x7F or outside the GSM 03.38 alphabet, otherwise GSM 7-bit. When the short message is empty, the text comes
 * from the message_payload TLV.
 * <p>
 * Wire hooks for the SMPP client (build an incoming message from the wire fields, read an outgoing one back):
 * {@link #setSourceAddress(Address)}/{@link #setDestinationAddress(Address)} with {@link Address#Address(int, int, String)},
 * {@link Address#getTon()}/{@link Address#getNpi()}; {@link #getEsmClass()}/{@link #setEsmClass(byte)};
 * {@link #getDataCoding()}/{@link #setDataCoding(byte)}; {@link #getShortMessage()}/{@link #setShortMessage(byte[])};
 * {@link #getRegisteredDelivery()}/{@link #setRegisteredDelivery(byte)}; {@link #getProtocolId()}/{@link #setProtocolId(byte)};
 * {@link #getValidityPeriod()}/{@link #setValidityPeriod(String)} and {@link #getScheduleDeliveryTime()}/
 * {@link #setScheduleDeliveryTime(String)} (SMPP time strings); {@link #getTLVs()}/{@link #setTLV(short, byte[])};
 * and setConnectionName. Incoming messages are {@link DeliverSM}s.
 */
public abstract class Message extends Request {

  static Logger logger = Logger.getLogger(Message.class);

  private static final Address EMPTY = new Address(0, 0, "");
  private static final byte[] NO_DATA = new byte[0];
  private static final int UDHI = 0x40;

  private Address source = EMPTY;
  private Address destination = EMPTY;
  private int esmClass = 0;
  private int dataCoding = Encoding.Gsm7bit.getValue();
  private int protocolId = 0;
  private int registeredDelivery = 0;
  private String validityPeriod = null;
  private String scheduleDeliveryTime = null;
  private byte[] payload = NO_DATA;
  private UDH udh = null;
  private LinkedHashMap<Short, byte[]> tlvs = new LinkedHashMap<Short, byte[]>();

  protected Message(String type) {
    super(type);
  }

  // ---------------------------------------------------------------- text and encoding

  /** The text, decoded with the encoding; "" when there is none. Never null. */
  public String getMessage() {
    return decode(getMessageData(), getEncoding());
  }

  /**
   * Sets the text: UCS2 if a character is above 0x7F or not in the GSM 03.38 alphabet, GSM 7-bit otherwise. A UDH and
   * esm_class are left as they are; a message_payload TLV is removed. null is taken as "".
   */
  public void setMessage(String text) {
    if (text == null)
      text = "";
    if (Translit.hasHighBit(text) || !GSMCharset.canRepresent(text))
      setMessageData(text.getBytes(StandardCharsets.UTF_16BE), Encoding.UCS2);
    else
      setMessageData(CharsetUtil.CHARSET_GSM.encode(text), Encoding.Gsm7bit);
  }

  /**
   * The encoding of the data_coding value. Values that are not an {@link Encoding} constant are read by the GSM 03.38
   * coding groups (7-bit, 8-bit, UCS2); anything else counts as Binary. Never null.
   */
  public Encoding getEncoding() {
    Encoding e = Encoding.valueOf(dataCoding);
    if (e != null)
      return e;
    int dc = dataCoding;
    if (dc >= 0x10 && dc <= 0x7F) { // general data coding groups 00xx / 01xx: alphabet in bits 3..2
      switch ((dc >> 2) & 0x03) {
        case 0: return Encoding.Gsm7bit;
        case 2: return Encoding.UCS2;
        default: return Encoding.Binary;
      }
    }
    if (dc >= 0xC0 && dc <= 0xDF)
      return Encoding.Gsm7bit;
    if (dc >= 0xE0 && dc <= 0xEF)
      return Encoding.UCS2;
    if (dc >= 0xF0)
      return (dc & 0x04) != 0 ? Encoding.Binary : Encoding.Gsm7bit;
    return Encoding.Binary;
  }

  /**
   * The encoded payload without UDH (a copy); GSM 7-bit is one septet per byte. Taken from the message_payload TLV
   * when the short message is empty. Never null.
   */
  public byte[] getMessageData() {
    byte[] mp = tlvs.get(Tag.message_payload.getTag());
    if (payload.length > 0 || mp == null)
      return payload.clone();
    if ((esmClass & UDHI) != 0 && udh == null) {
      UDH u = UDH.parse(mp);
      if (u != null) {
        int hl = (mp[0] & 0xFF) + 1;
        byte[] d = new byte[mp.length - hl];
        System.arraycopy(mp, hl, d, 0, d.length);
        return d;
      }
    }
    return mp.clone();
  }

  /** Sets the payload (without UDH) and its encoding; an existing UDH is kept, a message_payload TLV removed. */
  public void setMessageData(byte[] data, Encoding encoding) {
    payload = data == null ? NO_DATA : data.clone();
    dataCoding = encoding.getValue();
    tlvs.remove(Tag.message_payload.getTag());
  }

  /**
   * The user data header, created empty on first use. It goes on the wire only while esm_class has the UDH
   * indicator (see {@link #setEsmGsm(EsmGsm)}).
   */
  public UDH getUdh() {
    if (udh == null)
      udh = new UDH();
    return udh;
  }

  private static String decode(byte[] data, Encoding encoding) {
    if (data.length == 0)
      return "";
    Charset cs = encoding == Encoding.Gsm7bit ? Gsm7bitCharset.INSTANCE : Charset.forName(encoding.getCharset());
    return new String(data, cs);
  }

  // ---------------------------------------------------------------- esm_class

  public EsmGsm getEsmGsm() {
    return EsmGsm.valueOf(esmClass);
  }

  public void setEsmGsm(EsmGsm esmGsm) {
    esmClass = (esmClass & ~EsmGsm.MASK) | esmGsm.getValue();
  }

  public EsmMessageType getEsmMessageType() {
    return EsmMessageType.valueOf(esmClass);
  }

  public void setEsmMessagingMode(EsmMessagingMode mode) {
    esmClass = (esmClass & ~EsmMessagingMode.MASK) | mode.getValue();
  }

  // ---------------------------------------------------------------- addresses

  /** Never null (an empty address when unset). */
  public Address getSourceAddress() {
    return source;
  }

  public void setSourceAddress(String address) throws InvalidAddressFormatException {
    source = new Address(address);
  }

  /** Wire hook (also usable by the application); null sets the empty address. */
  public void setSourceAddress(Address address) {
    source = address == null ? EMPTY : address;
  }

  /** Never null (an empty address when unset). */
  public Address getDestinationAddress() {
    return destination;
  }

  public void setDestinationAddress(String address) throws InvalidAddressFormatException {
    destination = new Address(address);
  }

  /** Wire hook (also usable by the application); null sets the empty address. */
  public void setDestinationAddress(Address address) {
    destination = address == null ? EMPTY : address;
  }

  // ---------------------------------------------------------------- USSD and answers

  /** True if the ussd_service_op TLV is present. */
  public boolean hasUssdServiceOp() {
    return tlvs.containsKey(Tag.ussd_service_op.getTag());
  }

  /** The USSD operation; {@link UssdServiceOp#SMS} when the TLV is absent, null for a value not in the enum. */
  public UssdServiceOp getUssdServiceOp() {
    byte[] v = tlvs.get(Tag.ussd_service_op.getTag());
    if (v == null)
      return UssdServiceOp.SMS;
    return v.length == 0 ? null : UssdServiceOp.valueOf(v[0] & 0xFF);
  }

  /** Sets the ussd_service_op TLV; null or SMS removes it. */
  public void setUssdServiceOp(UssdServiceOp op) {
    if (op == null || op == UssdServiceOp.SMS)
      removeTLV(Tag.ussd_service_op);
    else
      setByteTLV(Tag.ussd_service_op, (byte) op.getValue());
  }

  /**
   * A reply: a new SubmitSM from this message's destination to its source, on the same connection, with the text.
   * It carries no USSD operation: callers that answer a USSD dialog set one (PSSRResp, USSRReq),
   * and without one the answer goes as SMS (a traffic controller's information SMS). The
   * torvarix_transaction_id TLV is copied if present.
   */
  public Message getAnswer(String text) {
    return getUssdAnswer(null, text);
  }

  /** As {@link #getAnswer(String)} with the given USSD operation (null or SMS: no ussd_service_op). */
  public Message getUssdAnswer(UssdServiceOp op, String text) {
    Message answer = new SubmitSM();
    answer.source = destination;
    answer.destination = source;
    answer.setConnectionName(getConnectionName());
    answer.setMessage(text);
    answer.setUssdServiceOp(op);
    byte[] tid = tlvs.get(Tag.torvarix_transaction_id.getTag());
    if (tid != null)
      answer.tlvs.put(Tag.torvarix_transaction_id.getTag(), tid.clone());
    return answer;
  }

  // ---------------------------------------------------------------- TLVs

  public boolean hasTLV(Tag tag) {
    return tlvs.containsKey(tag.getTag());
  }

  /** A C-octet string TLV (ISO-8859-1, up to the first NUL); null if absent. */
  public String getStringTLV(Tag tag) {
    byte[] v = tlvs.get(tag.getTag());
    if (v == null)
      return null;
    int len = 0;
    while (len < v.length && v[len] != 0)
      len++;
    return new String(v, 0, len, StandardCharsets.ISO_8859_1);
  }

  /** Sets a C-octet string TLV (ISO-8859-1 plus the terminating NUL); a null value is skipped. */
  public void setStringTLV(Tag tag, String value) {
    if (value == null)
      return;
    byte[] s = value.getBytes(StandardCharsets.ISO_8859_1);
    byte[] v = new byte[s.length + 1];
    System.arraycopy(s, 0, v, 0, s.length);
    tlvs.put(tag.getTag(), v);
  }

  public void setByteTLV(Tag tag, byte value) {
    tlvs.put(tag.getTag(), new byte[] {value});
  }

  /** Sets a one-byte TLV to the enum's value; a null value is skipped. */
  public void setByteTLV(Tag tag, ValuableEnum value) {
    if (value != null)
      setByteTLV(tag, (byte) value.getValue());
  }

  public void setShortTLV(Tag tag, short value) {
    tlvs.put(tag.getTag(), new byte[] {(byte) (value >> 8), (byte) value});
  }

  public void removeTLV(Tag tag) {
    tlvs.remove(tag.getTag());
  }

  /** Wire hook for the SMPP client: all TLVs as (tag, value) in the order set; a copy. */
  public Map<Short, byte[]> getTLVs() {
    LinkedHashMap<Short, byte[]> m = new LinkedHashMap<Short, byte[]>();
    for (Map.Entry<Short, byte[]> e : tlvs.entrySet())
      m.put(e.getKey(), e.getValue().clone());
    return m;
  }

  /** Wire hook for the SMPP client: sets a TLV by its wire tag (any tag); a null value removes it. */
  public void setTLV(short tag, byte[] value) {
    if (value == null)
      tlvs.remove(tag);
    else
      tlvs.put(tag, value.clone());
  }

  // ---------------------------------------------------------------- other fields and wire hooks

  /** Wire hook: the esm_class byte. */
  public byte getEsmClass() {
    return (byte) esmClass;
  }

  /** Wire hook: sets the esm_class byte. Set it before {@link #setShortMessage(byte[])}. */
  public void setEsmClass(byte esmClass) {
    this.esmClass = esmClass & 0xFF;
  }

  /** Wire hook: the data_coding byte. */
  public byte getDataCoding() {
    return (byte) dataCoding;
  }

  /** Wire hook: sets the data_coding byte (see {@link #getEncoding()} for how it is read). */
  public void setDataCoding(byte dataCoding) {
    this.dataCoding = dataCoding & 0xFF;
  }

  /**
   * Wire hook: the short_message octets, the UDH (length octet first) in front of the payload while esm_class has
   * the UDH indicator. Longer than 254 octets the client must send it in message_payload instead.
   */
  public byte[] getShortMessage() {
    if ((esmClass & UDHI) == 0 || udh == null)
      return payload.clone();
    byte[] h = udh.getBytes();
    byte[] sm = new byte[h.length + payload.length];
    System.arraycopy(h, 0, sm, 0, h.length);
    System.arraycopy(payload, 0, sm, h.length, payload.length);
    return sm;
  }

  /**
   * Wire hook: sets the short_message octets. If esm_class (set before) has the UDH indicator, the leading UDH is
   * split off into {@link #getUdh()}; a UDH that does not parse is left in the payload.
   */
  public void setShortMessage(byte[] shortMessage) {
    byte[] sm = shortMessage == null ? NO_DATA : shortMessage;
    udh = null;
    payload = sm.clone();
    if ((esmClass & UDHI) != 0 && sm.length > 0) {
      UDH u = UDH.parse(sm);
      if (u == null) {
        logger.warn("UDH indicator set but the short message has no valid UDH: " + this);
        return;
      }
      int hl = (sm[0] & 0xFF) + 1;
      udh = u;
      payload = new byte[sm.length - hl];
      System.arraycopy(sm, hl, payload, 0, payload.length);
    }
  }

  /** Wire hook: registered_delivery. */
  public byte getRegisteredDelivery() {
    return (byte) registeredDelivery;
  }

  /** Wire hook: sets registered_delivery. */
  public void setRegisteredDelivery(byte registeredDelivery) {
    this.registeredDelivery = registeredDelivery & 0xFF;
  }

  /** Wire hook: protocol_id. */
  public byte getProtocolId() {
    return (byte) protocolId;
  }

  /** Wire hook: sets protocol_id. */
  public void setProtocolId(byte protocolId) {
    this.protocolId = protocolId & 0xFF;
  }

  /** Sets a relative validity period in milliseconds (SMPP relative time "YYMMDDhhmmss000R"); &lt;= 0 clears it. */
  public void setValidityPeriod(long millis) {
    validityPeriod = millis <= 0 ? null : relativeTime(millis);
  }

  /** Wire hook: the validity period as an SMPP time string, null if none. */
  public String getValidityPeriod() {
    return validityPeriod;
  }

  /** Wire hook: sets the validity period as an SMPP time string (absolute or relative); null or "" clears it. */
  public void setValidityPeriod(String smppTime) {
    validityPeriod = smppTime == null || smppTime.length() == 0 ? null : smppTime;
  }

  /** Sets an absolute delivery time (SMPP absolute time "YYMMDDhhmmsstnnp", local zone); null clears it. */
  public void setScheduleDeliveryTime(Date date) {
    scheduleDeliveryTime = date == null ? null : absoluteTime(date);
  }

  /** Wire hook: the schedule delivery time as an SMPP time string, null if none. */
  public String getScheduleDeliveryTime() {
    return scheduleDeliveryTime;
  }

  /** Wire hook: sets the schedule delivery time as an SMPP time string; null or "" clears it. */
  public void setScheduleDeliveryTime(String smppTime) {
    scheduleDeliveryTime = smppTime == null || smppTime.length() == 0 ? null : smppTime;
  }

  private static String relativeTime(long millis) {
    long s = (millis + 999) / 1000;
    long days = s / 86400;
    s %= 86400;
    long years = days / 365;
    days %= 365;
    long months = days / 30;
    days %= 30;
    if (years > 99) {
      years = 99;
      months = 11;
      days = 30;
      s = 86399;
    }
    return String.format("%02d%02d%02d%02d%02d%02d000R", years, months, days, s / 3600, (s % 3600) / 60, s % 60);
  }

  private static String absoluteTime(Date date) {
    ZonedDateTime z = date.toInstant().atZone(ZoneId.systemDefault());
    int quarters = z.getOffset().getTotalSeconds() / 900;
    return String.format("%02d%02d%02d%02d%02d%02d%d%02d%c", z.getYear() % 100, z.getMonthValue(), z.getDayOfMonth(),
            z.getHour(), z.getMinute(), z.getSecond(), z.getNano() / 100000000, Math.abs(quarters),
            quarters < 0 ? '-' : '+');
  }

  // ---------------------------------------------------------------- copy and output

  /**
   * A copy with its own fields, payload, UDH and TLVs, and a new id. appInfo is a new map with the same values, so a
   * "nextInSeq" chain of the original is kept.
   */
  public Message copy() {
    Message m = (Message) duplicate();
    m.payload = payload.clone();
    m.udh = udh == null ? null : udh.copy();
    m.tlvs = new LinkedHashMap<Short, byte[]>();
    for (Map.Entry<Short, byte[]> e : tlvs.entrySet())
      m.tlvs.put(e.getKey(), e.getValue().clone());
    m.assignSequenceNumber();
    return m;
  }

  /** Short form for logs: type, id, addresses, USSD operation and the start of the text. */
  public String toInfoString() {
    StringBuilder sb = new StringBuilder(getType()).append(" #").append(getSequenceNum()).append(' ')
            .append(source).append("->").append(destination);
    if (hasUssdServiceOp())
      sb.append(" ussd=").append(getUssdServiceOp());
    String text = getEncoding().isPrintable() ? getMessage() : "<" + getEncoding() + ">";
    if (text.length() > 40)
      text = text.substring(0, 40) + "...";
    return sb.append(" \"").append(text).append('"').toString();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString()).append(' ').append(source).append("->").append(destination);
    if (hasUssdServiceOp())
      sb.append(" ussd=").append(getUssdServiceOp());
    sb.append(String.format(" esm=0x%02X dc=0x%02X(%s)", esmClass, dataCoding, getEncoding()));
    if (udh != null && (esmClass & UDHI) != 0)
      sb.append(' ').append(udh);
    if (!tlvs.isEmpty()) {
      sb.append(" tlv{");
      boolean first = true;
      for (Map.Entry<Short, byte[]> e : tlvs.entrySet()) {
        if (e.getKey() == Tag.message_payload.getTag())
          continue;
        if (!first)
          sb.append(',');
        first = false;
        Tag t = Tag.valueOf(e.getKey());
        sb.append(t != null ? t.name() : String.format("0x%04X", e.getKey()));
        sb.append('=');
        for (byte b : e.getValue())
          sb.append(String.format("%02X", b & 0xFF));
      }
      sb.append('}');
    }
    String text = getEncoding().isPrintable() ? getMessage() : "<" + getMessageData().length + " octets>";
    return sb.append(" \"").append(text).append('"').toString();
  }
}
