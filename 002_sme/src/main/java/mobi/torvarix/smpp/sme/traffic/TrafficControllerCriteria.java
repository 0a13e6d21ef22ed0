/*
 * Parses one config line into a limit for one service and decides which messages count toward it.
 * init splits the line on semicolons into service, barrier, interval, counted codes and error
 * status, plus optional text. A malformed field throws IllegalArgumentException. isControlMessage
 * then checks a message's USSD operation, or the SMS flag when there is none, against the parsed
 * codes.
 */
package mobi.torvarix.smpp.sme.traffic;

import java.util.EnumSet;
import java.util.StringTokenizer;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.Status;
import mobi.torvarix.smpp.api.types.UssdServiceOp;

import org.apache.log4j.Logger;

public class TrafficControllerCriteria {

  static Logger logger = Logger.getLogger(TrafficControllerCriteria.class);
  
  private String service = null;
  /**
   * The counter must exceed this value for a message to be rejected.
   */
  private int barrier = -1;
  private char interval = 'D';
  private boolean countSms = false;
  /**
   * Counted USSD operations; if empty, no USSD message is counted.
   */
  private EnumSet<UssdServiceOp> countUssd = EnumSet.noneOf(UssdServiceOp.class);
  /**
   * Status used when the configured code is not recognized.
   */
  private Status errorCode = Status.RX_P_APPN;
  private String text = null;

  protected TrafficControllerCriteria() {
  }

  // config line: service;barrier;D|H;codes;error[;text]
  protected void init(String configLine) throws IllegalArgumentException {
    // StringTokenizer skips empty fields, so ";;" shifts the later fields left, and text
    // containing ';' is cut at the first one.
    StringTokenizer st = new StringTokenizer(configLine,";");
    if (!st.hasMoreTokens()) throw new IllegalArgumentException("Service not specified.");
    this.service = st.nextToken();
    if (!st.hasMoreTokens()) throw new IllegalArgumentException("Barrier not specified.");
    try {
      this.barrier = Integer.parseInt(st.nextToken());
    } catch ( NumberFormatException e ) {
      throw new IllegalArgumentException("Barrier value is invalid. "+e.getMessage());
    }
    if (!st.hasMoreTokens()) throw new IllegalArgumentException("Interval not specified.");
    // Upper-cased, so 'd' and 'h' are accepted too.
    String interval = st.nextToken().toUpperCase();
    if (interval.length() != 1 || (interval.charAt(0) != 'D' && interval.charAt(0) != 'H'))
      throw new IllegalArgumentException("Interval value is invalid: "+interval+". Valid values: D or H.");
    this.interval = interval.charAt(0);
    if (!st.hasMoreTokens()) throw new IllegalArgumentException("Codes not specified.");
    // Codes are comma-separated; "sms" in any case turns on SMS counting.
    StringTokenizer st1 = new StringTokenizer(st.nextToken(),",");
    while ( st1.hasMoreTokens() ) {
      String token = st1.nextToken();
      if (token.equalsIgnoreCase("sms")) {
        this.countSms = true;
        continue;
      }
      // Other codes must exactly match a UssdServiceOp constant name; an unknown name throws
      // IllegalArgumentException, and the whole line is rejected.
      UssdServiceOp op = UssdServiceOp.valueOf(token);
      if (op != null)
        this.countUssd.add(op);
      else
        logger.warn("Invalid code value. "+token);
    }

    if (!st.hasMoreTokens()) throw new IllegalArgumentException("Barrier not specified.");
    try {
      // The status is given as a number; an unrecognized value falls back to RX_P_APPN.
      errorCode = Status.valueOf(Integer.parseInt(st.nextToken()));
      if (errorCode == Status.Unrecognized)
        errorCode = Status.RX_P_APPN;
    } catch ( NumberFormatException e ) {
      throw new IllegalArgumentException("Error value is invalid. "+e.getMessage());
    }
    // Without this field the text stays null, so no information SMS is sent.
    if (st.hasMoreTokens())
      text = st.nextToken();

  }

  public String getText() {
    return text;
  }

  public Status getErrorCode() {
    return errorCode;
  }

  /**
   * USSD messages are judged by their operation, all others by the SMS flag.
   */
  public boolean isControlMessage(Message message ) {
    if (message.hasUssdServiceOp())
      return countUssd.contains(message.getUssdServiceOp());
    else
      return countSms;
  }

  public String getService() {
    return service;
  }

  public int getBarrier() {
    return barrier;
  }

  public char getInterval() {
    return interval;
  }

  @Override
  public String toString() {
    // Rebuilds the fields in config order and drops the trailing comma of the code list; a null
    // text is appended as "null".
    StringBuilder sb = new StringBuilder(64);
    sb.append(service).append(';');
    sb.append(barrier).append(';');
    sb.append(interval).append(';');
    if (countSms)
      sb.append("SMS,");
    if (!countUssd.isEmpty()) {
      for (UssdServiceOp op : countUssd) {
        sb.append(op).append(',');
      }
    }
    if (sb.charAt(sb.length()-1) == ',')
      sb.deleteCharAt(sb.length()-1);
    sb.append(';');
    sb.append(errorCode).append(';');
    sb.append(text);

    return sb.toString().trim();
  }

}
