/*
 * Prints connection alerts for a named connector to standard output instead of mailing them. The
 * schedule rows that apply to the current weekday, hour and time since disconnection are each
 * checked against the shared repeats map, which decides between a first alert, a repeat or
 * silence. Subject and body come from the inherited config, with separate connect and disconnect
 * keys. Debug messages still go to the inherited logger.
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
 * Отсылатель оповещений c помощью STD_OUT.
 */
public class StdoutAlertSender extends AbstractAlertSender {

  public StdoutAlertSender(String propFileName) throws IllegalArgumentException {
    super(propFileName);
  }

  public boolean sendAlert(String name, ConnectionStatus status) {

    // Reason -1 marks a connect event, so the stored per-index Alert records for this connector
    // are discarded.
    if(status.getDisconnectionReason() == -1) {
      Map connectorRepeates = (Map)repeats.remove(name);
      if(connectorRepeates != null)
        if(logger.isDebugEnabled())
          logger.debug("Repeats for connector "+name+" removed.");
    }

    long now = System.currentTimeMillis();

    // HOUR_OF_DAY is shifted by one, giving 1..24. The elapsed time is in milliseconds.
    List indexes = schedule.getList(name,
        Calendar.getInstance().get(Calendar.DAY_OF_WEEK),
        Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1,
        now-status.getDisconnectionTime(),
        status.getDisconnectionReason() == -1);

    if(indexes == null || indexes.size() == 0) return false;
    int result = 0;
    // Index-to-Alert map for this connector. It stays null on a connect event, so no Alert state
    // is kept for connect notifications.
    Map connectorRepeats = (Map)repeats.get(name);
    for(Iterator iter = indexes.iterator(); iter.hasNext();) {
      List addresses = new LinkedList();
      Integer index = (Integer) iter.next();
      AlertScheduleRow row = schedule.getRow(index);
      Alert alert = null;
      // Only a disconnection registers a new map in repeats, and the first row index gets a fresh
      // Alert.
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
        // The gap since the last send must exceed the row's time in milliseconds. An equal gap
        // sends nothing.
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
        System.out.println("-----------------------------------StdoutAlertSender--------------------------------------");
        System.out.println(new Date(now));
        System.out.print("TO:");
        for (Iterator iterator = addresses.iterator(); iterator.hasNext();)
          System.out.print(" "+((InternetAddress) iterator.next()).getAddress());
        System.out.println("");
        if(status.getDisconnectionReason() == -1)
          System.out.println("Subject: "+config.getProperty("connect.message.title"));
        else     
          System.out.println("Subject: "+config.getProperty("disconnect.message.title"));
        if(status.getDisconnectionReason() == -1) {
          System.out.println("Body: "+MessageFormat.format(config.getProperty("connect.message.body"),
              name, new Date(now).toString()));
        } else {
          // For a disconnect, {1} is the disconnection time, not the time of printing.
          System.out.println("Body: "+MessageFormat.format(config.getProperty("disconnect.message.body"),
              name, new Date(status.getDisconnectionTime()).toString()));
        }
        System.out.println("----------------------------------------- END --------------------------------------------");
        System.out.println("");
        result++;
      }
    }

    if(result > 0) {
      if(logger.isDebugEnabled())
        logger.debug("Was send "+result+" alerts.");
    }
    // Returns false both when no row matched and when every matching row was skipped.
    return result > 0;
  }
}
