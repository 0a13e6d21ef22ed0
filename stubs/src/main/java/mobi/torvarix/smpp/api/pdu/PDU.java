// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: the base of all PDUs (type, id, connection, appInfo).
package mobi.torvarix.smpp.api.pdu;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of all PDUs.
 * <ul>
 * <li>type: the SMPP command name ("submit_sm", "deliver_sm", "data_sm", "submit_sm_resp", ...);</li>
 * <li>sequence number: a client-level id (not the wire sequence number), unique per request and carried over to its
 * response; {@link #getSequenceNum()} and {@link #getSequenceNumber()} return the same value;</li>
 * <li>connection name: the connector the PDU came in on or goes out through (null = not routed yet);</li>
 * <li>appInfo: a per-object map for the application, never sent on the wire.</li>
 * </ul>
 */
public abstract class PDU implements Cloneable {

  private static final AtomicInteger SEQUENCE = new AtomicInteger();

  private final String type;
  private int sequenceNum;
  private String connectionName;
  private HashMap<String, Object> appInfo = new HashMap<String, Object>();

  protected PDU(String type) {
    this.type = type;
  }

  /** The next client-level id (1 .. Integer.MAX_VALUE, then wraps to 1). */
  static int nextSequenceNumber() {
    return SEQUENCE.updateAndGet(i -> i == Integer.MAX_VALUE ? 1 : i + 1);
  }

  /** The SMPP command name. */
  public String getType() {
    return type;
  }

  public int getSequenceNum() {
    return sequenceNum;
  }

  /** Same as {@link #getSequenceNum()}. */
  public int getSequenceNumber() {
    return sequenceNum;
  }

  void setSequenceNum(int sequenceNum) {
    this.sequenceNum = sequenceNum;
  }

  public String getConnectionName() {
    return connectionName;
  }

  public void setConnectionName(String connectionName) {
    this.connectionName = connectionName;
  }

  public synchronized Object getAppInfo(String key) {
    return appInfo.get(key);
  }

  /** The appInfo value as a String (its toString()), null if absent. */
  public synchronized String getAppInfoString(String key) {
    Object o = appInfo.get(key);
    return o == null ? null : o.toString();
  }

  /** Sets an appInfo value; null removes the key. */
  public synchronized void setAppInfo(String key, Object value) {
    if (value == null)
      appInfo.remove(key);
    else
      appInfo.put(key, value);
  }

  public boolean isRequest() {
    return this instanceof Request;
  }

  public boolean isResponse() {
    return this instanceof Response;
  }

  public boolean isMessage() {
    return this instanceof Message;
  }

  /** A field-by-field copy with its own appInfo map holding the same values. */
  protected synchronized PDU duplicate() {
    try {
      PDU p = (PDU) super.clone();
      p.appInfo = new HashMap<String, Object>(appInfo);
      return p;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(type).append(" #").append(sequenceNum);
    if (connectionName != null)
      sb.append(" [").append(connectionName).append(']');
    return sb.toString();
  }
}
