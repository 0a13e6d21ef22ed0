/*
 * Loads alert settings from a classpath properties file, insists on the mail, message and
 * schedule-file keys, then builds a ConfigLoader that parses the schedule file and hands the
 * result back through setSchedule. The first load runs synchronously inside the constructor, so a
 * constructed sender always holds a non-null schedule. Only after that succeeds is the loader
 * thread started to pick up later edits to the file. Subclasses implement sendAlert and keep
 * per-connector repeat state in the shared repeats map.
 */
package mobi.torvarix.smpp.sme.reporter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public abstract class AbstractAlertSender implements AlertSender {

  static Logger logger = Logger.getLogger(AbstractAlertSender.class);

  protected AlertSchedule schedule = null;
  protected Properties config = null;
  /**
   * Keyed by connector name; each value maps a schedule row index to the Alert recording what was
   * sent for that row.
   */
  protected Map repeats = null;

  protected AbstractAlertSender(String propFileName) throws IllegalArgumentException {

    repeats = new HashMap(10);

    // load properties
    try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(propFileName)) {
      config = new Properties();
      config.load(in);
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not load properties file. The reason is: " + e.toString());
    }

    // check required parameters
    if (config.getProperty("mail.smtp.host") == null) {
      throw new IllegalArgumentException("'mail.smtp.host' property not specified.");
    }
    if (config.getProperty("sender.address") == null) {
      throw new IllegalArgumentException("'sender.address' property not specified.");
    }
    if (config.getProperty("connect.message.title") == null) {
      throw new IllegalArgumentException("'connect.message.title' property not specified.");
    }
    if (config.getProperty("connect.message.body") == null) {
      throw new IllegalArgumentException("'connect.message.body' property not specified.");
    }
    if (config.getProperty("disconnect.message.title") == null) {
      throw new IllegalArgumentException("'disconnect.message.title' property not specified.");
    }
    if (config.getProperty("disconnect.message.body") == null) {
      throw new IllegalArgumentException("'disconnect.message.body' property not specified.");
    }
    if (config.getProperty("alert.cofiguration") == null) {
      throw new IllegalArgumentException("'alert.cofiguration' property not specified.");
    }
    // A missing or non-numeric value leaves 0 here, and the loader raises anything below 60000 ms
    // to its one-minute minimum.
    long checkInterval = 0;
    try {
      checkInterval = Long.parseLong(config.getProperty("check.interval"));
    } catch (Exception e) {
      logger.warn("'check.interval' invalid, use default.", e);
    }

    // config loader
    ConfigLoader loader = new ConfigLoader(config.getProperty("alert.cofiguration"), checkInterval, this);
    loader.loadConfig();
    // loadConfig logs and swallows its own errors, so a null schedule is the only sign that the
    // file was unreadable or had no valid rows.
    if (schedule == null) {
      throw new IllegalArgumentException("Config loading failed.");
    }
    loader.startService();
  }

  public abstract boolean sendAlert(String connectorName, ConnectionStatus status);

  public void setSchedule(AlertSchedule alertSchedule) {
    this.schedule = alertSchedule;
    if (logger.isDebugEnabled()) debugSchedule();
  }

  private void debugSchedule() {
    logger.debug("Alert sender schedule:");
    for (int i = 0; i < schedule.getRowsCount(); i++) {
      AlertScheduleRow row = schedule.getRow(i);
      StringBuilder addresses = new StringBuilder(128);
      for (InternetAddress ia : row.getList()) addresses.append(ia.getAddress()).append(',');
      // drop the trailing comma
      if (addresses.length() > 0) addresses.setLength(addresses.length() - 1);
      logger.debug("    Index: " + i + "; Connector: " + row.getName() + "; Day: " + row.getDay() + "; Hour: " + row.getHour() +
          "; Incativity: " + row.getTime() + "; Repeats: " + row.getRepeats() + "; Addresses: " + addresses);
    }
  }

}
