/*
 * Writes connection alerts for a named connector to the inherited log4j logger instead of mailing
 * them. sendAlert asks the inherited schedule which rows apply now, then uses the shared repeats
 * map to choose, per row, a first alert, a repeat or nothing. Each alert is logged as a block of
 * info lines with recipients, subject and body taken from the inherited config. A reason of -1
 * counts as a connect event.
 */
package mobi.torvarix.smpp.sme.reporter;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;

/**
 * Отсылатель оповещений c помощью Log4j.
 */
public class Log4jAlertSender extends AbstractAlertSender {

  public Log4jAlertSender(String propFileName) throws IllegalArgumentException {
    super(propFileName);
  }

  public boolean sendAlert(String name, ConnectionStatus status) {

    // On a connect event, the connector's map of Alert records is dropped, so the next
    // disconnection starts again with first alerts.
    if(status.getDisconnectionReason() == -1) {
      Map connectorRepeates = (Map)repeats.remove(name);
      if(connectorRepeates != null)
        if(logger.isDebugEnabled())
          logger.debug("Repeats for connector "+name+" removed.");
    }

    long now = System.currentTimeMillis();

    // The hour is passed as 1..24 rather than 0..23. The fourth argument is the milliseconds since
    // the disconnection, and the last one flags a connect event.
    List indexes = schedule.getList(name,
        Calendar.getInstance().get(Calendar.DAY_OF_WEEK),
        Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1,
        now-status.getDisconnectionTime(),
        status.getDisconnectionReason() == -1);

    if(indexes == null || indexes.size() == 0) return false;
    int result = 0;
    // Maps a schedule row index to its Alert record. After a connect event this is null, so every
    // matching row alerts without being recorded.
    Map connectorRepeats = (Map)repeats.get(name);
    for(Iterator iter = indexes.iterator(); iter.hasNext();) {
      List addresses = new LinkedList();
      Integer index = (Integer) iter.next(); 
      AlertScheduleRow row = schedule.getRow(index);
      Alert alert = null;
      // A disconnection creates and stores the map here, so later indexes in this same loop take
      // the next branch.
      if(connectorRepeats == null) {
        if(status.getDisconnectionReason() != -1) {
          connectorRepeats = new HashMap();
          connectorRepeats.put(index, new Alert());
          repeats.put(name, connectorRepeats);
        }
        addresses.addAll(row.getList());
        if(logger.isDebugEnabled())
          logger.debug("Send alert for connector "+name+"; index="+index+".");
      } else if((alert = (Alert)connectorRepeats.get(index)) == null) {
        connectorRepeats.put(index, new Alert());
        addresses.addAll(row.getList());
        if(logger.isDebugEnabled())
          logger.debug("Send alert for connector "+name+"; index="+index+".");
      } else if(row.getRepeats() == 0 || row.getRepeats() > alert.getRepeatCounter()){
          if(row.getTime() < (now-alert.getLastSent())) {
            alert.increaseRepeatCounter();
            addresses.addAll(row.getList());
            if(logger.isDebugEnabled())
              logger.debug("Send repeat alert for connector "+name+"; index="+index+".");
          } else
            if(logger.isDebugEnabled())
              logger.debug("Alert sending not required for connector "+name+"; index="+index+".");
      } else
        if(logger.isDebugEnabled())
          logger.debug("Alert sending not required for connector "+name+"; index="+index+".");


      if(addresses.size()>0) {
        if(logger.isInfoEnabled()) logger.info("");
        if(logger.isInfoEnabled()) logger.info("------------------------------------Log4jAlertSender--------------------------------------");
        if(logger.isInfoEnabled()) logger.info(new Date(now));
        StringBuffer sb = new StringBuffer("TO:");
        // Every list entry must be an InternetAddress, or the cast throws ClassCastException.
        for (Iterator iterator = addresses.iterator(); iterator.hasNext();)
          sb.append(" "+((InternetAddress) iterator.next()).getAddress());
        if(logger.isInfoEnabled()) logger.info(sb.toString());
        if(status.getDisconnectionReason() == -1) {
          if(logger.isInfoEnabled()) logger.info("Subject: "+config.getProperty("connect.message.title"));
        } else {
          if(logger.isInfoEnabled()) logger.info("Subject: "+config.getProperty("disconnect.message.title"));
        }
        if(status.getDisconnectionReason() == -1) {
          // The pattern gets the connector name as {0} and, as {1}, the current time for a connect
          // or the disconnection time otherwise.
          if(logger.isInfoEnabled()) logger.info("Body: "+MessageFormat.format(config.getProperty("connect.message.body"),
              name, new Date(now).toString()));
        } else {
          if(logger.isInfoEnabled()) logger.info("Body: "+MessageFormat.format(config.getProperty("disconnect.message.body"),
              name, new Date(status.getDisconnectionTime()).toString()));
        }
        if(logger.isInfoEnabled()) logger.info("----------------------------------------- END --------------------------------------------");
        if(logger.isInfoEnabled()) logger.info("");
        result++;
      }
    }
    
    if(result > 0) {
      if(logger.isDebugEnabled())
        logger.debug("Was send "+result+" alerts.");
    }
    // True only when at least one alert block was produced.
    return result > 0;    
  }
}
