/*
 * Snapshot of one connector: disconnection time in milliseconds and a reason code, where reason -1
 * marks it connected and the time is then 0.
 */
package mobi.torvarix.smpp.sme.reporter;

public class ConnectionStatus {

  private long disconnectionTime = -1;
  private int disconnectionReason = -1;

  public ConnectionStatus(long disconnectionTime, int disconnectionReason){
    this.disconnectionTime = disconnectionTime;
    this.disconnectionReason = disconnectionReason;
  }

  public long getDisconnectionTime() {
    return disconnectionTime;
  }

  public int getDisconnectionReason() {
    return disconnectionReason;
  }

}
