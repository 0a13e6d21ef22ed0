/*
 * Enforces two rate limits with sliding-window `TimeSlotCounter`s: an incoming limit on messages
 * counted in the incoming window, and a processing limit on how far incoming counts may run ahead
 * of outgoing counts. Each message adds `sms_weight` (1000) units, so limits are scaled by 1000
 * and by window length in seconds. `init` reads properties, creates a counter only when a limit
 * needs it, then computes the scaled limits; `setIncoming`/`setOutgoing` must come before
 * `setIncomingLimit`/`setProcessingLimit`, which otherwise throw `IllegalStateException`.
 * Rejections are tallied and logged as warnings.
 */
package mobi.torvarix.smpp.sme.network;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.processing.LicenseController;
import mobi.torvarix.smpp.sme.InitializationException;
import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;

public class TimeSlotLicenseController
  implements LicenseController
{
    static Logger logger = Logger.getLogger(TimeSlotLicenseController.class);
  /**
   * Both counters stay null until `setIncoming`/`setOutgoing` runs, which `init` does only for
   * enabled limits.
   */
  private TimeSlotCounter incoming;

  public TimeSlotLicenseController()
  {
  }

  private TimeSlotCounter outgoing;

    // Configuration parameters

    private int incoming_nsec;
    private int outgoing_nsec;
    private int incoming_perslot;
    private int outgoing_perslot;
    /**
     * -1 means disabled; otherwise limit × 1000 × window seconds, in the same units the counters
     * hold.
     */
    private int incoming_limit_scaled;
    private int processing_limit_scaled;
    private int license_violation_flushing_interval;

    // Metrics

    private long last_flush_time;
    private int incoming_rejected;
    private int incoming_rejected_delta;
    private int processing_rejected;
    private int processing_rejected_delta;

  private static final int sms_weight = 1000;


  public void init(Properties config)
          throws InitializationException
  {
    int incoming_nsec = 1;
    int incoming_resolution = 100;
    int incoming_limit = -1;
    int processing_limit = -1;
    int outgoing_nsec = 1;
    int outgoing_resolution = 100;

    // For example "TimeSlotLicenseController.properties"; used only in the error message.
    String config_name = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + ".properties";

    try {
        incoming_limit = PropertyUtils.getIntProperty(config, "incoming.limit", -1);
        processing_limit = PropertyUtils.getIntProperty(config, "processing.limit", -1);
        incoming_nsec = PropertyUtils.getIntProperty(config, "incoming.length", incoming_nsec);
        incoming_resolution = PropertyUtils.getIntProperty(config, "incoming.resolution", incoming_resolution);
        outgoing_nsec = PropertyUtils.getIntProperty(config, "outgoing.length", outgoing_nsec);
        outgoing_resolution = PropertyUtils.getIntProperty(config, "outgoing.resolution", outgoing_resolution);
        license_violation_flushing_interval = PropertyUtils.getIntProperty(config,"license.violation.flushing.interval", 100000);
    } catch (Exception e) {
        logger.error("Could not load " + config_name + " file.", e);
    }
    // The processing check also reads the incoming counter, so either limit requires it.
    if (incoming_limit != -1 || processing_limit != -1) {
        setIncoming(incoming_nsec, incoming_resolution);
    }
      
    setIncomingLimit(incoming_limit);
    if (incoming_limit == -1 && logger.isInfoEnabled()) {
        logger.info("speed limitation disabled.");
    }
    if (processing_limit != -1) {
        setOutgoing(outgoing_nsec, outgoing_resolution);
    } else if (logger.isInfoEnabled()){
        logger.info("processing limitation disabled.");
    }
    setProcessingLimit(processing_limit);
    if (logger.isInfoEnabled()) {
        logger.info("TimeSlotLicenseController configuration:");
        logger.info("Limits: incoming.limit="+incoming_limit+", processing.limit="+processing_limit);
        logger.info("Incoming counter: incoming.length="+incoming_nsec+", incoming.resolution="+incoming_resolution);
        logger.info("Outgoing counter: outgoing.length="+outgoing_nsec+", outgoing.resolution="+outgoing_resolution);
        logger.info("license.violation.flushing.interval="+license_violation_flushing_interval);
    }
  }


  /**
   * Примечание. Счётчики реализованы так, что отсутствие вызовов метода setincoming или setoutgoing с параметрами
   * в файле конфигурации не ведёт к возникновению ошибок. Ошибки возникают только при реальной возможности нарушения
   * лицензии.
   */

  public boolean registerIncomingMessage(Message msg, boolean rejectable)
  {
    // Fast path with both limits off; the counters may be null here.
    if (incoming_limit_scaled == -1 && processing_limit_scaled == -1)
      return true;
      
    synchronized(this) {
        // `get` first advances the window, dropping expired slots, before returning the total.
        int inc = incoming.get();
        // Messages that are not rejectable skip both checks but are still counted.
        if (rejectable) {
            if (incoming_limit_scaled != -1 &&
                inc >= incoming_limit_scaled) {
              rejectIncoming();
              return false;
            }
            if (processing_limit_scaled != -1) {
                int out = outgoing.get();
                // Example: processing.limit=5 over one second gives 5000; 8 incoming (8000)
                // against 2 outgoing (2000) leaves a gap of 6000, so the message is rejected.
                if (inc - out >= processing_limit_scaled) {
                    rejectProcessing();
                    return false;
                }
            }
        }

        // Spreads the 1000 units over recent slots up to `incoming_perslot` each, putting any
        // remainder in the current slot.
        incoming.incDistr(sms_weight, incoming_perslot);
    }

    return true;
  }

  public boolean registerOutgoingMessage(Message msg, boolean rejectable)
  {
      // Outgoing is counted only with a processing limit, since otherwise `outgoing` may be null.
      if (processing_limit_scaled != -1)
          synchronized (this) {
            outgoing.incDistr(sms_weight, outgoing_perslot);
          }
    return true;
  }

  public void setIncomingLimit(int incoming_limit)
  {
      if (incoming_limit >= 0) {
          if (incoming != null) {
              // Example: limit 30, length 1, resolution 100 → scaled 30,000 (30 messages);
              // 1000/100 = 10 slots per second, so perslot = 30,000/10 = 3000 (3 messages).
              incoming_limit_scaled = 1000 * incoming_limit * incoming_nsec;
              incoming_perslot = 1000 * incoming_limit / (1000 / incoming.getSlotRes());
          } else
              throw new IllegalStateException("Make sure to call setIncoming first");
      }
      else
          incoming_limit_scaled = -1;
  }

  public void setProcessingLimit(int processing_limit)
  {
    if (processing_limit >= 0) {
        if (outgoing != null) {
            processing_limit_scaled = 1000 * processing_limit * outgoing_nsec;
            outgoing_perslot = 1000 * processing_limit / (1000 / outgoing.getSlotRes());
        } else
            throw new IllegalStateException("Make sure to call setOutgoing first");
    }
    else
      processing_limit_scaled = -1;
  }
    

  public void setLicenseViolationFlushingInterval(int license_violation_flushing_interval)
  {
    this.license_violation_flushing_interval = license_violation_flushing_interval;
  }

  public void setIncoming(int nsec, int slot_res)
  {
    incoming_nsec = nsec;
    incoming = new TimeSlotCounter(nsec,slot_res);
  }

  public void setOutgoing(int nsec, int slot_res)
  {
    outgoing_nsec = nsec;
    outgoing = new TimeSlotCounter(nsec,slot_res);
  }

  private void rejectIncoming()
  {
    incoming_rejected++;
    incoming_rejected_delta++;
    long now = System.currentTimeMillis();
    // `last_flush_time` starts at 0, so the first rejection logs at once; the shared timestamp
    // limits warnings from both limits to one dump per interval.
    if (now - last_flush_time > license_violation_flushing_interval)
    {
      dumpRejectionInfo();
      // Only the incoming delta is reset here; the processing delta is reset only on a
      // processing-rejection flush.
      incoming_rejected_delta = 0;
      last_flush_time = now;
    }
  }

  private void rejectProcessing()
  {
    processing_rejected++;
    processing_rejected_delta++;
    long now = System.currentTimeMillis();
    if (now - last_flush_time > license_violation_flushing_interval)
    {
      dumpRejectionInfo();
      processing_rejected_delta = 0;
      last_flush_time = now;
    }
  }

  private void dumpRejectionInfo()
  {
    logger.warn(incoming_rejected+" incoming requests has been rejected by speed limitation. "
                    + incoming_rejected_delta + " incoming requests has been rejected by speed limitation in last "
                    + license_violation_flushing_interval + " ms");
    // Both totals are logged together, whichever limit caused the flush.
    logger.warn(processing_rejected+" incoming requests has been rejected by processing limitation. "
                    + processing_rejected_delta + " incoming requests has been rejected by processing limitation in last "
                    + license_violation_flushing_interval + " ms");
  }

  public static void main(String args[]) {
    TimeSlotLicenseController tlsc = new TimeSlotLicenseController();
    tlsc.setIncoming(1, 100);
    tlsc.setIncomingLimit(30);
    tlsc.setProcessingLimit(-1);
    tlsc.setLicenseViolationFlushingInterval(100000);

    // With rejectable=false the limit check is skipped, so this prints true.
    System.out.println(tlsc.registerIncomingMessage(null, false));

  }
  
}
