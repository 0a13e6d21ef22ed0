/*
 * Limits how many counted messages each source address may send to a configured destination within
 * an hour or a day, and rejects the excess with a configured status. init loads
 * semicolon-separated criteria from a classpath file and starts a daemon thread that reloads the
 * file every 60 seconds when its modification time changes, replacing the whole criteria map at
 * once. checkMessage finds the criteria by destination address and keeps one counter object per
 * source and destination in a two-level cache. It returns OK, or the error status with the
 * information text the first time in a period and without it afterwards. Until init has loaded
 * criteria, every message gets OK.
 */
package mobi.torvarix.smpp.sme.traffic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.Status;

import org.apache.log4j.Logger;

public class MTSUralTrafficController extends AbstractTrafficController {

  static Logger logger = Logger.getLogger(MTSUralTrafficController.class);
  
  /**
   * Outer key is the source address string, inner key the destination address string; the map is
   * replaced with a new one rather than cleared.
   */
  protected Map<String,Map<String,TrafficControllerCacheObject>> cache = null;

  /**
   * Keyed by service, which checkMessage matches against the destination address string.
   */
  private Map<String,TrafficControllerCriteria> criteries = null;
  /**
   * Period value at which the cache was last recreated, starting at -1.
   */
  protected long lastRdate = -1;
  protected String configFileName = null;
  /**
   * lastModified value seen at the last load; an equal value means the file has not changed.
   */
  private long configModificationTime = -1;

  @Override
  public void init(String configFileName) throws IllegalArgumentException {
    // Stored before loading because loadConfig resolves this name through the class loader.
    this.configFileName = configFileName;
    // The first load throws to the caller, so a bad file fails init before the polling thread is
    // started.
    loadConfig();
    new TCConfigController().startService();
  }

  protected void loadConfig() throws IllegalArgumentException {
    File configFile = null;
    try {
      // The name is resolved as a classpath resource; a missing resource makes getResource return
      // null, and the resulting exception is wrapped in an IllegalArgumentException.
      configFile = new File(this.getClass().getClassLoader().getResource(configFileName).getPath());
      if (configModificationTime == configFile.lastModified())
        return;
      else
        configModificationTime = configFile.lastModified();
    } catch ( Exception e ) {
      throw new IllegalArgumentException("Could not get config file: "+e.getMessage());
    }
    if (logger.isInfoEnabled())
      logger.info("Load config from: "+configFile.getName()+" ...");
    try {
      // Filled locally and published only after the whole file has been read, so a failed read
      // leaves the previous criteria in use.
      Map<String,TrafficControllerCriteria> _criterias = new HashMap<String,TrafficControllerCriteria>(10);
      BufferedReader br = new BufferedReader(new FileReader(configFile));
      String line = null;
      while ( (line=br.readLine()) != null ) {
        // Lines starting with # and blank lines are skipped.
        if (!line.startsWith("#") && line.trim().length() != 0) {
          try {
            TrafficControllerCriteria criteria = new TrafficControllerCriteria();
            criteria.init(line);
            // Two lines for the same service: the later one wins, and the replaced one is returned
            // only to be logged.
            TrafficControllerCriteria oldCriteria = _criterias.put(
                criteria.getService(),
                criteria
            );
            if (logger.isInfoEnabled())
              logger.info("Added barrier: service: "+criteria.getService()+
                            "; barrier: "+criteria.getBarrier()+";interval: "+criteria.getInterval()+"; error: "+criteria.getErrorCode()+"; text: "+criteria.getText()
              );
            if (oldCriteria != null)
              logger.warn("This barrier replace previous one: " +
                            "service: "+oldCriteria.getService()+
                            "; barrier: "+oldCriteria.getBarrier()+
                            ";interval: "+oldCriteria.getInterval()+
                            "; error: "+oldCriteria.getErrorCode()+
                            "; text: "+oldCriteria.getText()
              );
          } catch (IllegalArgumentException e) {
            // A malformed line drops only that barrier; the rest of the file still loads.
            logger.warn("Barrier "+line.trim()+" ignored", e);
          }
        }
      }
      br.close();
      // A single reference assignment swaps in the new criteria for checkMessage.
      criteries = _criterias;
      if (logger.isInfoEnabled())
        logger.info("Config loaded.");
    } catch (Exception e) {
      logger.error("Config loading failed.", e);
      throw new IllegalArgumentException("Could not read config from "+configFile.getName()+": "+e.getMessage());
    }

  }

  @Override
  public TrafficControllerCheckResponse checkMessage(Message message) {

    // With no criteria the cache is neither built nor touched.
    if (criteries == null || criteries.isEmpty()) return new TrafficControllerCheckResponse(Status.OK,null);

    // When the period advances, the whole cache is discarded, so counters restart for every
    // subscriber at once.
    if (lastRdate < getCurrentRdate()) {
      if (logger.isInfoEnabled())
        logger.info("Clear cache.");
      cache = new HashMap<String,Map<String, TrafficControllerCacheObject>>(50000);
      lastRdate = getCurrentRdate();
    }

    // Only messages to a configured service whose kind the criteria count (SMS or listed USSD
    // operations) are tracked.
    TrafficControllerCriteria criteria = criteries.get(message.getDestinationAddress().toString());
    if (criteria != null && criteria.isControlMessage(message)) {
      Map<String,TrafficControllerCacheObject> abonentCache = cache.get(message.getSourceAddress().toString());
      TrafficControllerCacheObject co = null;
      // The first counted message from this source to this service creates a counter that starts
      // at 1.
      if (abonentCache == null || !abonentCache.containsKey(message.getDestinationAddress().toString())) {
        if (abonentCache == null)
          abonentCache = new HashMap<String, TrafficControllerCacheObject>(10);
        co = new TrafficControllerCacheObject(message, criteria.getInterval());
        abonentCache.put(message.getDestinationAddress().toString(), co);
        // Written back so that a newly created inner map is kept.
        cache.put(message.getSourceAddress().toString(), abonentCache);
        // Only a warning; entries are never evicted before the next period change.
        if (cache.size() > 10000)
          logger.warn("WARNING! Cache size is more then 10000!");
      } else {
        co = abonentCache.get(
            message.getDestinationAddress().toString()
        );
        // Same period: increment. New period: the counter restarts at 1 and the notified flag is
        // cleared.
        if (co.isCurrent()) {
          co.update();
        } else {
          co.reset();
        }
      }

      // Strictly greater: with barrier 3, messages 1 to 3 pass and the fourth is rejected; with
      // barrier 0 even the first is rejected.
      if (co.getCounter() > criteria.getBarrier()) {
        if (logger.isInfoEnabled())
          logger.info( "TrafficController rejects request from: "+co.getSource()+
                           " to : "+co.getDestination()+
                           "; date: "+co.getRdate()+
                           "; counter="+co.getCounter()+
                           "; status="+criteria.getErrorCode()+ (!co.isNotified()?"; SMS="+criteria.getText():"")
          );
        // the information text is sent only once per interval
        if (!co.isNotified()) {
          // Marked before returning, so later over-limit messages in the same period get the
          // status without the text.
          co.notified();
          return new TrafficControllerCheckResponse(criteria.getErrorCode(), criteria.getText());
        } else {
          return new TrafficControllerCheckResponse(criteria.getErrorCode(), null);
        }
      } else {
        return new TrafficControllerCheckResponse(Status.OK, null);
      }
    } else {
      // Either no criteria exist for this destination, or this kind of message is not counted.
      return new TrafficControllerCheckResponse(Status.OK, null);
    }

  }

  /**
   * Polling thread that reloads the config; it is a daemon, so it does not keep the JVM alive.
   */
  class TCConfigController extends Thread {

    private boolean started = false;
    /**
     * Milliseconds between reloads (60 seconds).
     */
    private long pollingInterval = 60000;
    private Object monitor = new Object();
    private Object shutmonitor = new Object();

    public TCConfigController() {
      super();
      setName("TCConfigController");
      setDaemon(true);
      if (logger.isInfoEnabled())
        logger.info(getName()+" use default polling interval: "+pollingInterval + " millis");
      if (logger.isInfoEnabled())
        logger.info(getName()+" created.");
    }

    public void startService () {
      // Set before start() so that the run loop does not stop after its first pass.
      started = true;
      if (logger.isInfoEnabled())
        logger.info(getName()+" started.");
      start();
    }

    /**
     * Clears the flag under monitor and wakes the thread, then waits on shutmonitor while still
     * holding it. The thread cannot reach its final notifyAll until this wait releases the lock,
     * so the wake-up cannot be missed.
     */
    public void stopService() {
      synchronized (shutmonitor) {
        synchronized (monitor) {
          started = false;
          monitor.notifyAll();
        }
        try {
          shutmonitor.wait();
        } catch ( InterruptedException e ) {
          logger.warn(getName()+" shutting down exception:", e);
        }
      }
    }

    public boolean isStarted() {
      return started;
    }

    @Override
    public void run() {
      while ( true ) {

        try {
          // Runs on every cycle, including the first one right after init. That first call returns
          // early because the timestamp has not changed.
          loadConfig();
        } catch ( IllegalArgumentException e ) {
          // A file missing or unreadable for a while keeps the previous criteria; the next cycle
          // tries again.
          logger.warn(getName()+" could not reload config: "+e.getMessage());
        }

        // The flag is read under the same lock stopService uses, so a stop between this check and
        // the wait is not lost.
        synchronized (monitor) {
          if (!started)
            break;
          try {
            // Timed wait gives the polling interval; notifyAll from stopService ends it early.
            monitor.wait(pollingInterval);
          } catch ( InterruptedException e ) {
            // An interrupt only ends the current wait; the loop continues.
            if (logger.isDebugEnabled())
              logger.debug(getName()+" was interrupted.", e);
          }
        }

      }

      // Releases stopService, which is waiting on shutmonitor.
      synchronized (shutmonitor) {
        shutmonitor.notifyAll();
      }

    }

  }

}
