/*
 * Sends email through JavaMail with one sender address fixed at initialization. A Mailer must be
 * set up, by a non-default constructor or by init(Properties), before sendmail; otherwise sendmail
 * throws MessagingException. Each message body goes out as a single MIME part, marked as UTF-8
 * HTML when a simple tag check finds markup and left as plain text otherwise.
 */
package mobi.torvarix.smpp.appgw.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mailer {

  private String Sender;
  private Session session;

  public Mailer() {
  }

  public Mailer(Properties props) {
    init(props);
  }

  public Mailer(String Sender, String SMTPServer, String SMTPPort) {
    init(Sender, SMTPServer, SMTPPort);
  }

  private void init(String Sender, String SMTPServer, String SMTPPort) {
    this.Sender = Sender;
    // A clone of the system properties is used so the SMTP host and port set here do not change
    // System properties for the rest of the JVM.
    Properties props = (Properties)System.getProperties().clone();
    props.put("mail.smtp.host", SMTPServer);
    props.put("mail.smtp.port", SMTPPort);
    session = Session.getInstance(props);
  }

  /**
   * Fills in localhost and port 25 only when those keys are missing, writing them into the
   * caller's Properties object.
   */
  public void init(Properties props) {
    Sender = props.getProperty("mail.sender", "support@mailer.example");
    if (!props.containsKey("mail.smtp.host")) {
      props.put("mail.smtp.host", "localhost");
    }
    if (!props.containsKey("mail.smtp.port")) {
      props.put("mail.smtp.port", "25");
    }
    session = Session.getInstance(props);
  }

  public void sendmail(String Recipient, String CcRecipient, String BccRecipient, String Subject, String Body) throws MessagingException {
    if (Sender != null && session != null) {
      MimeMessage msg = new MimeMessage(session);
      // Each address string may hold several comma-separated addresses, and parse throws
      // AddressException on malformed input. Recipient is required, while Cc and Bcc are skipped
      // when null.
      InternetAddress[] TheAddresses = InternetAddress.parse(Sender);
      msg.addFrom(TheAddresses);
      TheAddresses = InternetAddress.parse(Recipient);
      msg.addRecipients(Message.RecipientType.TO, TheAddresses);
      if (null != CcRecipient) {
        TheAddresses = InternetAddress.parse(CcRecipient);
        msg.addRecipients(Message.RecipientType.CC, TheAddresses);
      }
      if (null != BccRecipient) {
        TheAddresses = InternetAddress.parse(BccRecipient);
        msg.addRecipients(Message.RecipientType.BCC, TheAddresses);
      }
      msg.setSubject(Subject);
      MimeMultipart multipart = new MimeMultipart();
      MimeBodyPart mbp = new MimeBodyPart();
      // setText labels the part text/plain, so for HTML the Content-Type header is overwritten
      // afterwards.
      if (isHTML(Body)) {
        mbp.setText(Body, "UTF-8");
        mbp.setHeader ("Content-Type", "text/html; charset=UTF-8");
      } else {
        mbp.setText(Body);
      }
      multipart.addBodyPart(mbp);
      msg.setContent(multipart);
      msg.setSentDate(new Date());
      Transport.send(msg);
    } else {
      throw new MessagingException("Mailer not initialized");
    }
  }

  public void sendmail(String Recipient, String Subject, String Body) throws MessagingException {
    sendmail(Recipient, null, null, Subject, Body);
  }

  /**
   * Case-insensitive heuristic: "<html>" anywhere returns true; text with no "<" at all is plain;
   * otherwise only the listed tags count, so "a < b" is plain while "<P>hi" is HTML.
   */
  private static boolean isHTML(String text) {
    String tmp = text.toLowerCase();
    if (tmp.indexOf("<html>") != -1) return true;
    if (tmp.indexOf("<") == -1) return false;
    if (tmp.indexOf("<body>") != -1) return true;
    if (tmp.indexOf("<p>") != -1) return true;
    if (tmp.indexOf("<br>") != -1) return true;
    if (tmp.indexOf("<a href=") != -1) return true;
    if (tmp.indexOf("<img src=") != -1) return true;
    if (tmp.indexOf("<h1>") != -1) return true;
    if (tmp.indexOf("<h2>") != -1) return true;
    if (tmp.indexOf("<h3>") != -1) return true;
    return false;
  }

}
