/*
 * Callback contract for receivers of events; getName labels the listener in log lines.
 */
package mobi.torvarix.smpp.appgw.event;

public interface EventListener 
{
  public void notify(Event event);
  public String getName();
}
