/*
 * Delivers schedule-driven alerts as email through a JavaMail session built from the loaded
 * properties. For each status the checker offers, it asks the schedule for matching rows and
 * decides for each row whether a first alert, a repeat or nothing is due. The repeats map
 * inherited from the base class serves as memory between calls. A connect status clears that
 * memory, so the next disconnection starts counting again.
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

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import mobi.torvarix.utils.PropertyUtils;

public class EMailAlertSender extends AbstractAlertSender {

  private Session session = null;

  public EMailAlertSender(String propFileName) throws IllegalArgumentException {
    super(propFileName);

    // make mail session
    session = Session.getInstance(config, null);
    session.setDebug(PropertyUtils.getBooleanProperty(config, "mail.debug", false));
    // When startup.TO is set, one test message goes out at construction; a failure is only logged.
    if (config.getProperty("startup.TO") != null) {
      try {
        Message msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(config.getProperty("sender.address")));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(config.getProperty("startup.TO")));
        msg.setSubject(config.getProperty("message.title"));
        msg.setText("EMailAlertSender started.");
        msg.setHeader("X-Mailer", "msgsend");
        msg.setSentDate(new Date(System.currentTimeMillis()));
        Transport.send(msg);
      } catch (Exception e) {
        logger.error("Could not sendstarted message.", e);
      }
    }
  }

  public boolean sendAlert(String connectorName,
                           ConnectionStatus status) {
    // remove repeat map if connected
    if (status.getDisconnectionReason() == -1){
      Map connectorRepeates = (Map)repeats.remove(connectorName);
      if (connectorRepeates != null && logger.isDebugEnabled())
        logger.debug("Repeats for connector " + connectorName + " removed.");
    }
    // send alerts
    long now = System.currentTimeMillis();
    // Calendar's DAY_OF_WEEK runs from 1 (Sunday) to 7, matching row days. The hour is shifted by
    // one, so 14:30 is passed as 15; row hours thus run 1 to 24, and 0 matches any hour.
    List indexes = schedule.getList(connectorName,
                                Calendar.getInstance().get(Calendar.DAY_OF_WEEK),
                                Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1,
                                now - status.getDisconnectionTime(),
                                status.getDisconnectionReason() == -1);
    if (indexes == null || indexes.size() == 0) return false;
    int result = 0;
    Map connectorRepeats = (Map)repeats.get(connectorName);
    Integer index = null;
    for (Iterator iterator=indexes.iterator(); iterator.hasNext(); ) {
      List addresses = new LinkedList();
      index = (Integer)iterator.next();
      AlertScheduleRow row = schedule.getRow(index.intValue());
      Alert alert = null;
      // With no repeat state yet, a disconnect creates the connector map holding this row's Alert.
      // A connect message is sent without recording state, since it is reported once. Later rows
      // in the same call see the new map and take the next branch.
      if (connectorRepeats == null){
        if (status.getDisconnectionReason() != -1) {
          connectorRepeats = new HashMap();
          connectorRepeats.put(index, new Alert());
          repeats.put(connectorName, connectorRepeats);
        }
        addresses.addAll(row.getList());
        if (logger.isDebugEnabled())
          logger.debug("Send alert for connector " + connectorName + "; index=" + index + ".");
      } else if ((alert = (Alert)connectorRepeats.get(index)) == null) {
        connectorRepeats.put(index, new Alert());
        addresses.addAll(row.getList());
        if (logger.isDebugEnabled())
          logger.debug("Send alert for connector " + connectorName + "; index=" + index + ".");
      } else if ((row.getRepeats() == 0 || row.getRepeats() > alert.getRepeatCounter()) &&
          row.getTime() < now - alert.getLastSent()){
        alert.increaseRepeatCounter();
        addresses.addAll(row.getList());
        if (logger.isDebugEnabled())
          logger.debug("Send repeat alert for connector " + connectorName + "; index=" + index + ".");
      } else {
        if (logger.isDebugEnabled())
          logger.debug("Alert sending not required for connector " + connectorName + "; index=" + index + ".");
      }
      if (addresses.size() > 0) {
        try {
          Message msg = new MimeMessage(session);
          msg.setSentDate(new Date(now));
          InternetAddress[] to = new InternetAddress[addresses.size()];
          int i = 0;
          for (Iterator iter = addresses.iterator(); iter.hasNext(); ) {
            to[i] = (InternetAddress) iter.next();
            i++;
          }
          msg.setRecipients(Message.RecipientType.TO, to);
          // Connect and disconnect messages use separate subject and body properties. In the body,
          // {0} is the connector name and {1} the event time: now for a connect, the stored
          // disconnection time otherwise.
          if (status.getDisconnectionReason() == -1)
            msg.setSubject(config.getProperty("connect.message.title"));
          else msg.setSubject(config.getProperty("disconnect.message.title"));
          if (status.getDisconnectionReason() == -1)
            msg.setText(MessageFormat.format(config.getProperty("connect.message.body"),
                connectorName, (new Date(now)).toString()));
          else msg.setText(MessageFormat.format(config.getProperty("disconnect.message.body"),
              connectorName, (new Date(status.getDisconnectionTime())).toString()));
          msg.setFrom(new InternetAddress(config.getProperty("sender.address")));
          msg.setHeader("X-Mailer", "msgsend");
          Transport.send(msg);
          result++;
        } catch (Exception e) {
          logger.error("sendAlert failed.", e);
          // Not sent: a first alert of the row stays due for the next check.
          if (alert == null && connectorRepeats != null) connectorRepeats.remove(index);
        }
      }
    }
    if (result > 0 && logger.isDebugEnabled()) logger.debug("Was send " + result + " alerts.");
    // The checker uses this result only for its debug log.
    return result > 0;

  }

}
