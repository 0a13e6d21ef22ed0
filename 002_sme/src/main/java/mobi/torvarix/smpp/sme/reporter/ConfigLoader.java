/*
 * Daemon thread that watches the schedule file and reparses it whenever its modification time
 * moves forward, pushing each non-empty result to the AlertSender through setSchedule.
 * AbstractAlertSender runs loadConfig once directly before startService. stopService clears the
 * started flag, wakes the sleep on monitor and blocks on shutmonitor until run signals that it has
 * left the loop.
 */
package mobi.torvarix.smpp.sme.reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Logger;

class ConfigLoader extends Thread{

  static Logger logger = Logger.getLogger(ConfigLoader.class);

  private boolean started = false;
  private long checkInteraval = 60 * 1000; // default: check the config file's modification time every minute
  private long lastModificationTime = -1;
  private File configFile = null;
  private Object monitor = new Object();
  private Object shutmonitor = new Object();
  private AlertSender sender = null;


  ConfigLoader(String configFileName, long checkInterval, AlertSender sender) throws IllegalArgumentException {
    try {
      // The resource is located on the classpath but then used as a filesystem path, so later
      // reads and modification checks go to that path.
      configFile = new File(this.getClass().getClassLoader().getResource(configFileName).getPath());
      if (logger.isInfoEnabled()) logger.info("Config file: " + configFile.getName());
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not get config file. The reason is: " + e.getMessage());
    }
    // Values at or below 60000 ms, including the 0 passed for a missing setting, become 60000.
    this.checkInteraval = checkInterval > 60 * 1000 ? checkInterval : 60 * 1000;
    this.sender = sender;
    setDaemon(true);
    if (logger.isInfoEnabled()) logger.info("ConfigLoader created.");
  }

  public void startService(){
    started = true;
    start();
    if (logger.isInfoEnabled()) logger.info("ConfigLoader started.");
  }

  public void stopService(){
    synchronized (shutmonitor){
      synchronized (monitor){
        started = false;
        monitor.notifyAll();
      }
      try { shutmonitor.wait(); } catch (InterruptedException e) { logger.warn("ConfigLoader shutting down exception:", e);}
    }
    if (logger.isInfoEnabled()) logger.info("ConfigLoader stopped.");    
  }

  public void run(){
    while(true) {
      if (started) {
        // lastModificationTime moves only after a successful load, so a file that failed to load
        // is retried at every interval while the previous schedule stays in force.
        if (configFile.lastModified() > lastModificationTime)
          loadConfig();
        synchronized (monitor){
          // check for started and not wait if false
          if (started) {
            try { monitor.wait(checkInteraval); } catch (InterruptedException e) {
              if (logger.isDebugEnabled()) logger.debug("ConfigLoader was interrupted.", e);
            }
          }
          else break;
        }
      } else break;
    } // while
    synchronized (shutmonitor){
            shutmonitor.notifyAll();
    }
  }

  protected void loadConfig(){
    if (logger.isDebugEnabled()) logger.debug("Load config ...");
    try {
      BufferedReader br = new BufferedReader(new FileReader(configFile));
      String line = null;
      AlertSchedule _schedule = new AlertSchedule();
      while ((line=br.readLine()) != null) {
        // A comment line needs # in its first column; blank lines are skipped.
        if (line.startsWith("#") || line.trim().equals("")) continue;
        try {
          AlertScheduleRow _row = new AlertScheduleRow(line.trim());
          _schedule.addRow(_row);
          if (logger.isDebugEnabled()) logger.debug("Row: " + line.trim() + " loaded");
        } catch (IllegalArgumentException e) {
          logger.warn("Row: " + line.trim() + " ignored", e);
        }
      }
      br.close();
      // An empty schedule counts as a failure, so the previous schedule is kept.
      if (_schedule.getRowsCount() == 0) throw new Exception("Schedule is empty.");
      this.sender.setSchedule(_schedule);
      lastModificationTime = configFile.lastModified();
      if (logger.isDebugEnabled()) logger.debug("Config loaded.");
    } catch (Exception e) {
      logger.error("Config loading failed.", e);
    }
  }

}
