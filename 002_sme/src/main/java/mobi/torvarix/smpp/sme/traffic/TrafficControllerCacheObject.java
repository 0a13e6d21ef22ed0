/*
 * Holds the message counter for one source and destination, together with the period it belongs
 * to, taken from local time as an hourly or daily number. The controller creates it on the first
 * counted message. It then calls update within the same period, or reset once isCurrent reports
 * that the period has changed, and marks it notified when the limit text has been sent.
 */
package mobi.torvarix.smpp.sme.traffic;

import java.io.Serializable;
import java.util.Calendar;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.data.Address;

public class TrafficControllerCacheObject implements Serializable{

  private Address source = null;
  private Address destination = null;
  private int counter = 0;
  private long rdate = -1;
  private char interval = 'D';
  private boolean notified = false;

  protected TrafficControllerCacheObject(Message message, char interval) {
    this.source = message.getSourceAddress();
    this.destination = message.getDestinationAddress();
    // The counter starts at 0, so the message that creates the object counts as 1.
    this.counter++;
    this.interval = interval;
    setRdate();
  }

  public Address getSource() {
    return source;
  }

  public Address getDestination() {
    return destination;
  }

  public int getCounter() {
    return counter;
  }

  public char getInterval() {
    return interval;
  }

  public boolean isNotified() {
    return notified;
  }

  public void update() {
    this.counter++;
    setRdate();
  }

  /**
   * A new period counts the triggering message as 1 and allows the text to be sent again.
   */
  public void reset() {
    this.counter = 1;
    setRdate();
    notified = false;
  }

  public void notified() {
    notified = true;
  }

  public boolean isCurrent() {
    return rdate == getCurrentRdate();
  }

  public long getRdate() {
    return rdate;
  }

  private void setRdate() {
    this.rdate = getCurrentRdate();
  }

  // yyyyMMddHH for hourly intervals, yyyyMMdd for daily ones
  private long getCurrentRdate() {
    Calendar cal = Calendar.getInstance();
    if (interval == 'H') {
      // year*1000000 + month*10000 + day*100 + hour, so later hours give larger values; MONTH is
      // zero-based, hence the +1.
      return cal.get(Calendar.YEAR)*1000000L+(cal.get(Calendar.MONTH)+1)*10000+cal.get(Calendar.DAY_OF_MONTH)*100+cal.get(Calendar.HOUR_OF_DAY);
    } else {
      return cal.get(Calendar.YEAR)*10000L+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DAY_OF_MONTH);
    }
  }
}
