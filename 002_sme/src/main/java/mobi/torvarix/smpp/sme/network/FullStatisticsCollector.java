/*
 * Records every incoming and outgoing message as a row in the smppstats table, using one shared
 * connection and a single prepared insert. When the insert fails, it appends a comma-separated
 * line to a file instead. The constructor opens the connection and statement and the optional
 * file. When the connection is not in auto-commit mode, it also starts a background thread that
 * commits every commitTime ms. Inserts and commits lock the connection object, so they never
 * interleave. shutdown stops that thread, waits for its final commit, then closes the statement,
 * connection and file.
 */
package mobi.torvarix.smpp.sme.network;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

import javax.sql.DataSource;

import mobi.torvarix.smpp.api.FileStatisticsCollector;
import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.StatisticsCollector;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.sme.InitializationException;

import org.apache.log4j.Logger;

/**
 * <p/>
 * FullStatisticsCollector provides storage of stats to DB table and Flat Files.
 */
public class FullStatisticsCollector implements StatisticsCollector {

  static Logger logger = Logger.getLogger(FullStatisticsCollector.class);

  private DataSource ds = null;
  private Connection con = null;
  private PreparedStatement stmt = null;
  private boolean started = false;
  private boolean commitThreadStarted = false;
  /**
   * Pause in milliseconds between the commit thread's commits.
   */
  private long commitTime = 10;
  /**
   * monitor wakes the commit thread early; shutmon carries the commit thread's finished signal
   * back to shutdown.
   */
  private Object monitor = new Object();
  private Object shutmon = new Object();
  /**
   * Append-mode writer for rows the database refused; null when no file was given or it could not
   * be opened.
   */
  private PrintWriter failedRecs = null;

  public FullStatisticsCollector(DataSource ds, String failedRecordsFile) throws InitializationException {

    try {
      this.ds = ds;
      con = ds.getConnection();
      stmt = con.prepareStatement("insert into smppstats (rdate,tm,direction,abonentaddr,sourceaddr,message,conn_name) values (?,?,?,?,?,?,?)");
      if (logger.isInfoEnabled())
        logger.info("DB statistics storage prepared.");
    } catch (Exception e) {
      // Releases whatever was opened before the failure, so nothing stays open when construction
      // aborts.
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException ex1) {
          logger.warn("Could not close statement.");
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException ex1) {
          logger.warn("Could not close connection.");
        }
      }
      throw new InitializationException("SQL error occured during initing stats collector.", e);
    }

    // A null or blank file name disables the fallback; failing to open the file only logs a
    // warning and does not abort construction.
    if (failedRecordsFile != null && failedRecordsFile.trim().length() > 0)
      try {
        failedRecs = new PrintWriter(new FileWriter(failedRecordsFile, true));
        if (logger.isInfoEnabled())
          logger.info("FS statistics storage prepared.");
      } catch (IOException e) {
        failedRecs = null;
        logger.warn("Could not open failed records file.", e);
      }

    started = true;
    try {
      // With auto-commit on, each insert commits itself and no thread is started;
      // commitThreadStarted tells shutdown whether to wait.
      if (!con.getAutoCommit()) {
        new Thread(new CommitThread()).start();
        commitThreadStarted = true;
      }
    } catch (SQLException e) {
      logger.error("Could not check auto commit of connection.", e);
    }
  }

  public void init(String configFile, String prefix) throws SmppException {

  }

  public void init(Properties config, String prefix) throws SmppException {

  }

  protected void registerMessage(String address, String source, String direction, String msgtext, String conn_name) throws SmppException {
    Calendar cal = Calendar.getInstance();
    Timestamp tmst = new Timestamp(System.currentTimeMillis());
    cal.setTime(tmst);
    // The date as an int in yyyymmdd form; Calendar months are zero-based, hence the +1. E.g. year
    // Y, month index 2, day 5 gives Y*10000 + 300 + 5.
    int dt = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    try {
      // The commit thread locks the same object, so a commit never runs between setting the
      // parameters and executeUpdate.
      synchronized (con) {  // to avoid concurrent usage of PreparedStatement
        stmt.setInt(1, dt);
        stmt.setTimestamp(2, tmst);
        stmt.setString(3, direction);
        stmt.setString(4, address);
        stmt.setString(5, source);
        stmt.setString(6, msgtext);
        stmt.setString(7, conn_name);
        stmt.executeUpdate();
        if (logger.isDebugEnabled()) {
          logger.debug("Msg: address #" + address + "; source #" + source + "; direction=" + direction + "; text=" + msgtext + " registered in DB.");
        }
      }
    } catch (SQLException ex) {
      // The record goes to the file before the error is rethrown, so the caller still sees the
      // failure.
      writeToFile(dt, tmst, address, source, direction, msgtext, conn_name);
      throw new SmppException("can't add stat record", ex);
    }
  }

  /**
   * Synchronized on this collector, so lines from concurrent failures do not mix. The fields are
   * date, time in ms, address, source, connection name, direction and text, an order that differs
   * from the table's columns. The text comes last, so any commas inside it fall after all the
   * other fields.
   */
  protected synchronized void writeToFile(int dt, Timestamp tst, String address, String source, String direction, String msgtext, String conn_name) {
    if (failedRecs != null) {
      failedRecs.print(dt);
      failedRecs.print(',');
      failedRecs.print(tst.getTime());
      failedRecs.print(',');
      failedRecs.print(address);
      failedRecs.print(',');
      failedRecs.print(source);
      failedRecs.print(',');
      failedRecs.print(conn_name);
      failedRecs.print(',');
      failedRecs.print(direction);
      failedRecs.print(',');
      failedRecs.println(msgtext);
      // Flushed per record, so lines reach the file without waiting for close.
      failedRecs.flush();
      if (logger.isDebugEnabled()) {
        logger.debug("Msg: address #" + address + "; source #" + source + "; conn name #" + conn_name + "; direction=" + direction + "; text=" + msgtext + " registered in FS.");
      }
    } else {
      logger.warn("Msg: address #" + address + "; source #" + source + "; direction=" + direction + "; text=" + msgtext + " not registered in FS. FS not specified.");
    }
  }

  public void registerOutMessage(Message msg) throws SmppException {
    // For outgoing messages the subscriber is the destination, stored first, with direction "O".
    registerMessage(msg.getDestinationAddress().toString(), msg.getSourceAddress().toString(), "O", FileStatisticsCollector.getMessageBody(msg), msg.getConnectionName());
  }

  public void registerInMessage(Message msg) throws SmppException {
    // For incoming messages the subscriber is the source, so the two addresses swap places
    // relative to registerOutMessage, with direction "I".
    registerMessage(msg.getSourceAddress().toString(), msg.getDestinationAddress().toString(), "I", FileStatisticsCollector.getMessageBody(msg), msg.getConnectionName());
  }

  public void registerErrMessage(String s, Throwable throwable) throws SmppException {

  }

  public void shutdown() throws SmppException {
    if (!started)
      return;
    // shutmon is held from here until wait releases it, and the commit thread needs it to signal,
    // so its notify cannot fire before this thread is waiting.
    synchronized (shutmon) {
      started = false;
      synchronized (monitor) {
        // Wakes the commit thread from its timed wait, so it sees started=false without sitting
        // out the full delay.
        monitor.notifyAll();
      }
      // only the commit thread signals shutmon
      if (commitThreadStarted) {
        try {
          // An interrupt ends the wait early, and closing proceeds anyway.
          shutmon.wait();
        } catch (InterruptedException e) {
        }
      }
    }
    // When the commit thread ran and the wait was not interrupted, this happens after its final
    // commit, so pending rows are committed before the connection closes.
    if (stmt != null) {
      try {
        stmt.close();
      } catch (SQLException ex) {
        logger.warn("can't close statement");
      }
    }
    if (con != null) {
      try {
        con.close();
      } catch (SQLException ex) {
        logger.warn("can't close connection");
      }
    }
    if (failedRecs != null)
      failedRecs.close();
  }

  /**
   * Each pass waits up to commitTime ms or until woken, then commits under the connection lock.
   * Once started is false it commits one more time and signals shutmon. A failed commit is logged
   * and the loop carries on.
   */
  class CommitThread implements Runnable {

    public void run() {
      while (true) {
        synchronized (monitor) {
          if (!started)
            break;
          try {
            monitor.wait(commitTime);
          } catch (InterruptedException ex) {
          }
        }
        try {
          synchronized (con) {
            con.commit();
          }
        } catch (SQLException e) {
          logger.error("stats commit failed", e);
        }
      }
      // A final commit for rows inserted after the last periodic one.
      try {
        synchronized (con) {
          con.commit();
        }
      } catch (SQLException e) {
        logger.error("stats commit failed", e);
      }
      synchronized (shutmon) {
        shutmon.notifyAll();
      }
    }
  }

}
