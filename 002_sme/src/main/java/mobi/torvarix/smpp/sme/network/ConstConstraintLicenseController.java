/*
 * Rate-limits incoming and outgoing messages, each direction with its own ring buffer of
 * timestamps whose length is the configured limit. init reads the limits and allocates a buffer
 * only for a positive limit; a direction without a buffer accepts everything. Each register call
 * writes the current time into the slot at the write index and compares it with the next slot,
 * which holds an older accepted time. A request is accepted only if that span is at least 1000 ms.
 * Rejections are counted and periodically logged for both directions together.
 */
package mobi.torvarix.smpp.sme.network;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.processing.LicenseController;
import mobi.torvarix.smpp.sme.InitializationException;
import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;

/**
 * <p/>
 * This implementation of LicenseController interface provides control over the number of
 * request that can be send or accepted by SmppSME with configured conditions:
 * the time spanned by the last requests_number requests must be at least 1 sec,
 * if condition is not true request will be prohibited
 */
public class ConstConstraintLicenseController implements LicenseController {

  static Logger logger = Logger.getLogger(ConstConstraintLicenseController.class);

  /**
   * Write indexes into the ring buffers; they advance only on acceptance, so the next call
   * overwrites a rejected request's timestamp.
   */
  private int incoming_count = 0;
  private int outgoing_count = 0;
  private long[] incoming_time_intervals;
  private long[] outgoing_time_intervals;
  /**
   * Shared by both directions and starting at 0, so the first rejection in either direction logs
   * at once.
   */
  private long last_flush_time;
  private int license_violation_flushing_interval;
  private int incoming_rejected;
  private int incoming_rejected_delta;
  private int outgoing_rejected;
  private int outgoing_rejected_delta;
  /**
   * Span in ms of the last accepted incoming (inflation) and outgoing (deflation) window; volatile
   * so getters on other threads see the latest value.
   */
  private volatile long inflation_interval;
  private volatile long deflation_interval;

  public ConstConstraintLicenseController() {
  }

  public void init(Properties config) throws InitializationException {
    int incoming_limit = 0;
    int outgoing_limit = 0;
    // Used only in the error message below.
    String config_name = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + ".properties";

    // If a read throws, values not yet read keep 0, which disables that direction's limit.
    try {
      incoming_limit = PropertyUtils.getIntProperty(config, "incoming.limit", 0);
      outgoing_limit = PropertyUtils.getIntProperty(config, "outgoing.limit", 0);
      license_violation_flushing_interval = PropertyUtils.getIntProperty(config, "license.violation.flushing.interval", 100000);
    } catch (Exception e) {
      logger.error("Could not load " + config_name + " file.", e);
    }

    if (incoming_limit > 0) {
      incoming_time_intervals = new long[incoming_limit];
    } else {
      if (logger.isInfoEnabled())
        logger.info("incoming limitation disabled.");
    }

    if (outgoing_limit > 0) {
      outgoing_time_intervals = new long[outgoing_limit];
    } else {
      if (logger.isInfoEnabled())
        logger.info("outgoing limitation disabled.");
    }

    if (logger.isInfoEnabled())
      logger.info("Limits: incoming.limit=" + incoming_limit + ", outgoing.limit=" + outgoing_limit + ", license.violation.flushing.interval=" + license_violation_flushing_interval);
  }

  public boolean registerIncomingMessage(Message msg, boolean rejectable) {
    if (incoming_time_intervals == null)
      return true;

    //This method must be synchronized in caller method, because is not thread safe.
    incoming_time_intervals[incoming_count] = System.currentTimeMillis();
    // Worked example with limit 3. Two requests at time T fill slots 0 and 1 and pass, because the
    // slots they are compared with still hold 0. A third at T writes slot 2, compares it with slot
    // 0 (T), gets 0 ms and is rejected. A request at T+1000 gets exactly 1000 ms and passes. So
    // any limit consecutive accepted requests span at least 1000 ms.
    int incoming_next_count = (incoming_count + 1) % incoming_time_intervals.length;
    long interval = incoming_time_intervals[incoming_count] - incoming_time_intervals[incoming_next_count];

    if (interval >= 1000) {
      inflation_interval = interval;
      incoming_count = incoming_next_count;
      return true;
    } else {
      incoming_rejected++;
      incoming_rejected_delta++;
      // Logs once the flushing interval has passed since the last report from either direction;
      // only this direction's delta is reset, and the other's keeps growing until its own report.
      if (incoming_time_intervals[incoming_count] - last_flush_time > license_violation_flushing_interval) {
        dumpRejectionInfo();
        incoming_rejected_delta = 0;
        last_flush_time = incoming_time_intervals[incoming_count];
      }
      return false;
    }
  }

  public boolean registerOutgoingMessage(Message msg, boolean rejectable) {
    if (outgoing_time_intervals == null)
      return true;

    //This method must be synchronized in caller method, because is not thread safe.
    outgoing_time_intervals[outgoing_count] = System.currentTimeMillis();
    // Same ring-buffer check as registerIncomingMessage, on the outgoing buffer and counters.
    int outgoing_next_count = (outgoing_count + 1) % outgoing_time_intervals.length;
    long interval = outgoing_time_intervals[outgoing_count] - outgoing_time_intervals[outgoing_next_count];

    if (interval >= 1000) {
      deflation_interval = interval;
      outgoing_count = outgoing_next_count;
      return true;
    } else {
      outgoing_rejected++;
      outgoing_rejected_delta++;
      if (outgoing_time_intervals[outgoing_count] - last_flush_time > license_violation_flushing_interval) {
        dumpRejectionInfo();
        outgoing_rejected_delta = 0;
        last_flush_time = outgoing_time_intervals[outgoing_count];
      }
      return false;
    }
  }

  public int getIncomingLimit() {
    return incoming_time_intervals.length;
  }

  /**
   * Replaces the buffer with zeros, which clears the history, so the next calls pass until the
   * slots refill; a value of 0 or less is ignored and the old buffer stays.
   */
  public void setIncomingLimit(int incoming_limit) {
    if (incoming_limit > 0)
      incoming_time_intervals = new long[incoming_limit];
  }

  public int getOutgoingLimit() {
    return outgoing_time_intervals.length;
  }

  public void setOutgoingLimit(int outgoing_limit) {
    if (outgoing_limit > 0)
      outgoing_time_intervals = new long[outgoing_limit];
  }

  public long getInflationInterval() {
    return inflation_interval;
  }

  public long getDeflationInterval() {
    return deflation_interval;
  }

  public void setLicenseViolationFlushingInterval(int license_violation_flushing_interval) {
    this.license_violation_flushing_interval = license_violation_flushing_interval;
  }

  /**
   * Prints totals and deltas for both directions, whichever direction triggered the report.
   */
  private void dumpRejectionInfo() {
    logger.warn(incoming_rejected + " incoming requests has been rejected. " + incoming_rejected_delta + " incoming requests has been rejected in last " + license_violation_flushing_interval + " ms");
    logger.warn(outgoing_rejected + " outgoing requests has been rejected. " + outgoing_rejected_delta + " outgoing requests has been rejected in last " + license_violation_flushing_interval + " ms");
  }
}
