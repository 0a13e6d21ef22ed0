/*
 * Listens for SMPP session bind and unbind events and keeps the latest ConnectionStatus per
 * session name in a Hashtable. A daemon checker thread passes every entry to the AlertSender each
 * interval. Each update notifies monitor, so the checker runs a pass at once instead of after the
 * full wait. Disconnected entries stay in the table and are offered on every pass, which lets the
 * sender measure inactivity and time repeats; connected entries are offered once and then dropped.
 */
package mobi.torvarix.smpp.sme.reporter;

import java.util.Enumeration;
import java.util.Hashtable;

import mobi.torvarix.smpp.api.Session;
import mobi.torvarix.smpp.api.SmppSessionStateListener;

import org.apache.log4j.Logger;

public class ConnectionsStatusReporter implements SmppSessionStateListener {

  static Logger logger = Logger.getLogger(ConnectionsStatusReporter.class);

  /**
   * Shared by the event callbacks and the checker thread; the checker reads it without the
   * reporter lock, relying on Hashtable's per-method synchronization.
   */
  private Hashtable connections = new Hashtable(1);
  private AlertSender alertSender = null;
  private Object monitor = new Object();
  private Object shutdownMonitor = new Object();

  public ConnectionsStatusReporter(AlertSender alertSender, long checkingInterval) throws IllegalArgumentException {
    if (alertSender == null) throw new IllegalArgumentException("Could not construct ConnectionsStatusReporter with " +
        "NULL AlertSender.");
    this.alertSender = alertSender;
    (new ConnectionsStatusChecker(checkingInterval)).startService();
  }

  public boolean isReconnectRequired() {
    return true;
  }

  public void sessionConnected(Session session) {
  }

  public void sessionDisconnected(Session session) {
  }

  public boolean sessionBound(Session session) {
    // -1 is the connected marker; unbinding instead stores reason 1 with the current time.
    updateConnection(session.getName(), true, -1, null);
    return true;
  }

  public boolean sessionUnbound(Session session) {
    updateConnection(session.getName(), false, 1, null);
    return true;
  }

  private synchronized void updateConnection(String name, boolean connected, int reason, String message){
    long now = System.currentTimeMillis();
    if (connected) {
      // The replaced entry shows whether this is a reconnect: a reason other than -1 means the
      // connector was down. For example, binding at 100000 ms after a drop at 40000 ms logs 60
      // seconds.
      ConnectionStatus status = (ConnectionStatus)connections.put(name, new ConnectionStatus(0, -1));
      if (status != null && status.getDisconnectionReason() != -1 && logger.isInfoEnabled())
        logger.info("Connector " + name + " connected after " + Math.round((now - status.getDisconnectionTime())/1000) + " seconds of staying.");
    } else {
      // Only the first unbind is stored, so repeated unbinds keep the original disconnect time
      // that inactivity is measured from. A connected entry not yet reported is replaced.
      if (!connections.containsKey(name) || ((ConnectionStatus)connections.get(name)).getDisconnectionReason() == -1){
        if (logger.isInfoEnabled()) logger.info("Connector " + name + " disconnected, reason: " + reason + "; message: " + message);
        connections.put(name, new ConnectionStatus(now, reason));
      } else {
        if (logger.isDebugEnabled()) logger.debug("Connector " + name + " has not connected yet, reason: " + reason + "; message: " + message);
      }
    }
    synchronized (monitor){
      monitor.notifyAll();
    }
  }

  class ConnectionsStatusChecker extends Thread {

    private boolean started = false;
    private long waitingInterval = 60 * 1000; // default wait 1 minute

    ConnectionsStatusChecker(long waitingInterval){
      // Intervals at or below 60000 ms, such as 30000, become 60000.
      this.waitingInterval = waitingInterval > 60 * 1000 ? waitingInterval : 60 * 1000;
      setDaemon(true);
    }

    public void startService(){
      this.started = true;
      if (logger.isInfoEnabled()) logger.info("ConnectionsStatusChecker started.");
      start();
    }

    public void stopService(){
      synchronized (shutdownMonitor){
        synchronized (monitor){
          started = false;
          monitor.notifyAll();
        }
        try {
          shutdownMonitor.wait();
        } catch (InterruptedException e) {
          logger.warn("ConnectionsStatusChecker shutting down exception:", e);
        }
      }
      if (logger.isInfoEnabled()) logger.info("ConnectionsStatusChecker stopped.");
    }

    public void run() {
      // startService sets started before start(), so the loop runs from the first check.
      while(started){
        if (!connections.isEmpty()){
          try {
            Enumeration enumeration = connections.keys();
            while (enumeration.hasMoreElements()) {
              String name = (String)enumeration.nextElement();              
              ConnectionStatus status = (ConnectionStatus)connections.get(name);
              if (alertSender.sendAlert(name, status) && logger.isDebugEnabled())
                logger.debug("Alert about connector " + name + " was sent.");
              // A connected entry is reported once and then removed, after its alert has been
              // attempted, unless an unbind has replaced it meanwhile.
              if (status.getDisconnectionReason() == -1){
                // The two-argument remove deletes the key only while it still maps to this same
                // status object, so an unbind stored meanwhile survives.
                connections.remove(name, status);
              }
            }
          } catch (Throwable t) {
            // Catching Throwable keeps the thread alive; connectors after the failing one wait for
            // the next pass.
            logger.error("Unexpected exception in ConnectionsStatusChecker.", t);
          } 
        }
        synchronized (monitor){
          try { monitor.wait(waitingInterval); } catch (InterruptedException e) {
            if (logger.isDebugEnabled()) logger.debug("ConnectionsStatusChecker was interrupted.", e);
          }
        }
      } // while
      // Releases stopService, which waits on shutdownMonitor until the loop has ended.
      synchronized (shutdownMonitor){
        shutdownMonitor.notifyAll();
      }
    }

  }

}
