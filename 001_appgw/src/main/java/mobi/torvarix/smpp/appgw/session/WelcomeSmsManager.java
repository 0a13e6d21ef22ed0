/*
 * Queues a welcome SMS for subscribers who reach a page whose name matches a configured pattern,
 * either once or again after a configured interval. The constructor loads a properties file,
 * re-decodes every value into the configured message encoding, and requires the pool name, four
 * SQL statements, the page pattern and the message body. checkWelcomeSms then looks the subscriber
 * up in a visitor table. When a message is due it inserts or refreshes the visitor row and writes
 * a send-queue row with a delayed send time. All of this runs on one pooled connection, committed
 * here only when auto-commit is off.
 */
package mobi.torvarix.smpp.appgw.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;

import mobi.torvarix.smpp.appgw.InitializationException;
import mobi.torvarix.sql.pool.ConnectionPool;

import org.apache.log4j.Logger;

public class WelcomeSmsManager {

  private static Logger logger = Logger.getLogger (WelcomeSmsManager.class);
  private String poolName;
  private String insertStatement;
  private String selectVisitorStatement;
  private String updateVisitorStatement;
  private String insertVisitorStatement;
  /**
   * Minimum milliseconds between two welcome messages to the same visitor; 0 means a visitor
   * already recorded never gets another one.
   */
  private long welcomeSmsResendInterval;
  /**
   * Milliseconds added to the current time to get the scheduled send time of a queued message.
   */
  private long welcomeSmsSendDelay;
  private Pattern pageNamePattern;
  private String welcomeSmsBody;

  /**
   * Properties.load reads the file as ISO-8859-1, so each value's chars map one-to-one back to the
   * file's bytes; re-decoding those bytes with message.encoding (default KOI8-R) restores text
   * written in that encoding. Keys are left as loaded, and an unsupported encoding aborts
   * initialization.
   */
  private static void recode (Properties config) throws InitializationException {
    String configEncoding = config.getProperty ("message.encoding", "KOI8-R");
    Enumeration names = config.propertyNames ();
    try {
      while (names.hasMoreElements ()) {
        String key = (String) names.nextElement ();
        String value = config.getProperty (key);
        String newValue = new String (value.getBytes ("ISO-8859-1"), configEncoding);
        config.setProperty (key, newValue);
      }
    } catch (UnsupportedEncodingException e) {
      throw new InitializationException ("encoding "+configEncoding+" is not supported", e);
    }
  }

  public WelcomeSmsManager(String configFileName) throws InitializationException {
    if (configFileName == null || configFileName.length () == 0) {
     throw new InitializationException ("WelcomeSmsManager initialization failed. Config file name is empty.");
    }
    Properties config = new Properties ();
//Open the file
    // The name is looked up on the classpath, not the file system.
    try (InputStream is = getClass ().getClassLoader ().getResourceAsStream (configFileName)) {
      config.load (is);
    } catch (IOException e) {
      throw new InitializationException ("WelcomeSmsManager initialization failed. Error while loading config file \""+configFileName+"\": "+e, e);
    }

    // Decoding must happen before any value is read, so the SQL statements and the message body
    // are used in the configured encoding.
    recode (config);
    poolName = config.getProperty ("welcome.sms.manager.pool.name", "default");
    if (poolName.length () == 0) {
      throw new InitializationException ("WelcomeSmsManager initialization failed. Required parameter not found.");
    }
    insertStatement = config.getProperty ("welcome.sms.manager.insert.statement", "");
    selectVisitorStatement = config.getProperty ("welcome.sms.manager.select.visitor.statement", "");
    updateVisitorStatement = config.getProperty ("welcome.sms.manager.update.visitor.statement", "");
    insertVisitorStatement = config.getProperty ("welcome.sms.manager.insert.visitor.statement", "");
    if (insertStatement.length () == 0) {
      throw new InitializationException ("WelcomeSmsManager initialization failed. Required parameter not found.");
    }
    if (selectVisitorStatement.length () == 0) {
      throw new InitializationException ("WelcomeSmsManager initialization failed. Required parameter not found.");
    }
    if (updateVisitorStatement.length () == 0) {
      throw new InitializationException ("WelcomeSmsManager initialization failed. Required parameter not found.");
    }
    if (insertVisitorStatement.length () == 0) {
      throw new InitializationException ("WelcomeSmsManager initialization failed. Required parameter not found.");
    }
    // The fallback is the field's current value, zero, so leaving the key out turns resending off.
    try {
      welcomeSmsResendInterval = Long.parseLong
          (config.getProperty ("welcome.sms.manager.welcome.sms.resend.inteval", Long.toString (welcomeSmsResendInterval)));
    } catch (NumberFormatException e) {
      throw new InitializationException ("WelcomeSmsManager initialization failed. Bad long value: "+config.getProperty ("welcome.sms.manager.welcome.sms.resend.inteval"), e);
    }
    try {
      welcomeSmsSendDelay = Long.parseLong
          (config.getProperty ("welcome.sms.manager.welcome.sms.send.delay", Long.toString (welcomeSmsSendDelay)));
    } catch (NumberFormatException e) {
      throw new InitializationException ("WelcomeSmsManager initialization failed. Bad long value: "+config.getProperty ("welcome.sms.manager.welcome.sms.send.delay"), e);
    }
    pageNamePattern = Pattern.compile (config.getProperty ("welcome.sms.manager.page.name.pattern", "MAIN_PAGE"));
    if (config.getProperty ("welcome.sms.manager.page.name.pattern", "MAIN_PAGE").length () == 0) {
      throw new InitializationException ("WelcomeSmsManager initialization failed. Required parameter not found.");
    }
    welcomeSmsBody = config.getProperty ("welcome.sms.manager.welcome.sms.body", "");
    if (welcomeSmsBody.length () == 0) {
      throw new InitializationException ("WelcomeSmsManager initialization failed. Required parameter not found.");
    }
    if (logger.isInfoEnabled ()) logger.info ("WelcomeSmsManager created.");
  }

  /**
   * Does nothing unless the whole page name matches the pattern (matches, not find). Any
   * SQLException is logged and swallowed, so a database failure means no message is queued and the
   * caller is never told.
   */
  public void checkWelcomeSms (Session data) {
    if (logger.isDebugEnabled ()) logger.debug ("Check for send Welcome SMS to "+data.getAbonent ());
    if (!pageNamePattern.matcher (data.getPage ()).matches ()) {
      return;
    }
    Connection con = null;
    ResultSet res = null;
    PreparedStatement stmt = null;
    try {
      con = getConnection ();
      boolean needSend = false;
      stmt = con.prepareStatement (selectVisitorStatement);
      stmt.setString (1, data.getAbonent ().getAddress ());
      // The source address is bound as a second parameter only when the statement text contains
      // "source" after its first character; the same test decides the third parameter of the
      // update and insert statements, so the SQL text and its placeholders must agree.
      if (selectVisitorStatement.indexOf("source")>0) {
      stmt.setString (2, data.getAddress ().toString ());}
      res = stmt.executeQuery ();
      if (res.next ()) {
        if (welcomeSmsResendInterval > 0L) {
          // Column 2 of the select result must hold the time the last welcome was sent.
          long sentTime = res.getTimestamp (2).getTime ();
          // Example: interval 86400000 ms, last sent at T; at T+90000000 the time T+86400000 has
          // passed, so the visitor timestamp is refreshed and a message is queued; at T+3600000
          // nothing happens.
          if (System.currentTimeMillis () > sentTime + welcomeSmsResendInterval) {
            needSend = true;
            stmt.close ();
            stmt = con.prepareStatement (updateVisitorStatement);
            stmt.setTimestamp (1, new Timestamp (System.currentTimeMillis ()));
            stmt.setString (2, data.getAbonent ().getAddress ());
            if (updateVisitorStatement.indexOf("source")>0) {
            stmt.setString (3, data.getAddress ().toString ());}
            stmt.executeUpdate ();
          }
        }
      } else {
        // An unknown visitor is recorded with the current time and always gets a message.
        needSend = true;
        stmt.close ();
        stmt = con.prepareStatement (insertVisitorStatement);
        stmt.setString (1, data.getAbonent ().getAddress ());
        stmt.setTimestamp (2, new Timestamp (System.currentTimeMillis()));
        if (insertVisitorStatement.indexOf("source")>0) {
        stmt.setString (3, data.getAddress ().toString ());
      }
        stmt.executeUpdate ();
      }
      res.close ();
      if (needSend) {
        stmt.close ();
        // The queue row gets subscriber address, service address, connection name, a send time of
        // now plus the delay, and the body; the statement's placeholders must follow this order.
        stmt = con.prepareStatement (insertStatement);
        stmt.setString (1, data.getAbonent ().getAddress ());
        stmt.setString (2, data.getAddress ().toString ());
        stmt.setString (3, data.getConnectionName ());
        stmt.setTimestamp (4, new Timestamp (System.currentTimeMillis() + welcomeSmsSendDelay));
        stmt.setString (5, welcomeSmsBody);
        stmt.executeUpdate ();
        if (logger.isDebugEnabled ()) logger.debug ("Welcome SMS will be send to "+data.getAbonent ());
      }
      // With auto-commit off, the visitor change and the queue row are committed together; when an
      // exception is thrown, nothing is committed here.
      if (!con.getAutoCommit())
        con.commit ();
    } catch (SQLException e) {
      logger.error ("Exception occured in checkWelcomeSms("+data.getAbonent ()+", "+data.getConnectionName ()+"):", e);
    } finally {
      // Each resource is closed in its own try, so a failure closing one still lets the others
      // close and the connection return to the pool.
      if (res != null) {
        try {
          res.close ();
        } catch (SQLException e) {
          logger.error ("Error at close ResultSet: " + e, e);
        }
      }
      if (stmt != null) {
        try {
          stmt.close ();
        } catch (SQLException e) {
          logger.error ("Error at close Statement: " + e, e);
        }
      }
      if (con != null) {
        try {
          con.close ();
        } catch (SQLException e) {
          logger.error ("Error at close Connection: " + e, e);
        }
      }
    }
  }

  /**
   * Borrows a connection from the named pool; the caller must close it.
   */
  private Connection getConnection () throws SQLException {
    return ConnectionPool.getConnection (poolName);
  }
}
