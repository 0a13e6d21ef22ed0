/*
 * Contract through which the reporter triggers alerts and the loader installs schedules.
 */
package mobi.torvarix.smpp.sme.reporter;

public interface AlertSender {

  public boolean sendAlert(String name, ConnectionStatus status);
  public void setSchedule(AlertSchedule schedule);

}
