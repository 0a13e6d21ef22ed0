/*
 * Records each banner SMS request as a row in the bannermessagesrequest table over one JDBC
 * connection, opened in the constructor with auto-commit off. addSMSToDB binds the session's
 * values into a single shared prepared statement and executes it. A background CommitThread
 * commits the open transaction about every commitTime milliseconds. deinit stops that thread,
 * which makes one last commit, and then closes the statement and connection.
 */
package mobi.torvarix.smpp.appgw.session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobi.torvarix.smpp.appgw.InitializationException;

import org.apache.log4j.Logger;

public class AddBannerSmsManager
{
  private static Logger logger = Logger.getLogger(AddBannerSmsManager.class);

  private Connection connection = null;
  private PreparedStatement insert = null;

  /**
   * Set only after the connection and statement are ready, read by the commit thread under
   * monitor, and cleared by deinit to end the thread.
   */
  boolean started = false;
  /**
   * Milliseconds between commits, so an inserted row is committed roughly one second after
   * addSMSToDB runs.
   */
  long commitTime = 1000;

  Object monitor = new Object();
  Object shutmon = new Object();

  /**
   * Each pass waits up to commitTime on monitor, so deinit's notifyAll can cut the wait short, and
   * then commits. After the loop, one final commit covers rows inserted since the last pass. The
   * notifyAll on shutmon then releases deinit.
   */
  class CommitThread implements Runnable
  {
    public void run()
    {
      for(;;)
      {
        synchronized(monitor)
        {
          if(!started)break;
          try{
            monitor.wait(commitTime);
          }catch(InterruptedException e)
          {
          }
        }
        try{
          synchronized(connection)
          {
            connection.commit();
          }
        }catch(SQLException e)
        {
          logger.error("stats commit failed",e);
        }
      }
      try{
        synchronized(connection)
        {
          connection.commit();
        }
      }catch(SQLException e)
      {
        logger.error("stats commit failed",e);
      }
      synchronized(shutmon)
      {
        shutmon.notifyAll();
      }
    }
  }

  public AddBannerSmsManager(String jdbcDriver, String dbUrl, String dbUser, String dbPassword) throws InitializationException
  {
    if (jdbcDriver == null || dbUrl == null || dbUser == null || dbPassword == null)
        throw new InitializationException("AddBannerSmsManager initialization failed. Required parameter not found.");
    try {
        Class.forName(jdbcDriver);
        connection = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
        connection.setAutoCommit(false);
        insert = connection.prepareStatement("insert into bannermessagesrequest(abonent, connection_name, address, address_prefix, transaction_id, req_date) " + "values (?,?,?,?,?,?)");

    } catch (ClassNotFoundException e) {
          throw new InitializationException("JDBC driver class \"" + jdbcDriver + "\" not found.",e);
    } catch (SQLException e) {
        // Closes whichever of the statement and connection was already opened before the
        // InitializationException is thrown, so a failed prepare does not leave the connection
        // open.
        if(insert != null)
          try{
            insert.close();
          }catch(SQLException e1)
          {
            logger.warn("Could not close statement.", e1);
          }
        if(connection != null)
          try{
            connection.close();
          }catch(SQLException e1)
          {
            logger.warn("Could not close connection.", e1);
          }

          throw new InitializationException("Could not prepare connection or one of statements.",e);
    }

    // The commit thread starts only after setup succeeds, so it always finds an open connection.
    started = true;
    new Thread(new CommitThread()).start();
    if (logger.isInfoEnabled())
      logger.info("AddBannerSmsManager created.");
  }

  public void deinit() {
    if(!started) return;

    // deinit holds shutmon from before it clears started until wait releases it. The commit thread
    // needs shutmon for its final notifyAll, so that notify cannot come before deinit is waiting.
    synchronized(shutmon)
    {
      started = false;
      synchronized(monitor)
      {
        monitor.notifyAll();
      }
      try{
        shutmon.wait();
      }catch(InterruptedException e){}
    }

    try{
      if(insert != null) insert.close();
    }catch(SQLException e)
    {
      logger.warn("Could not close statement.", e);
    }
    try{
      if(connection != null) connection.close();
    }catch(SQLException e)
    {
      logger.warn("Could not close connection.", e);
    }
  }

  private DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
  public void addSMSToDB(Session session) {
    try {
      // Binding and executing happen under the same lock the commit thread takes, so a commit
      // never falls between setting parameters and executeUpdate.
      synchronized(connection) {
        insert.setString(1, session.getAbonent().getAddress());
        insert.setString(2, session.getConnectionName());
        insert.setString(3, session.getAddress().getAddress());                // Address
        insert.setString(4, session.getAddress().getAddressPrefix());
        insert.setString(5, session.getTransactionId());

        // req_date is local time as the 14 digits of yyyyMMddHHmmss read as a long, which fits
        // within a long's 19 digits. The shared SimpleDateFormat is used only inside this lock.
        insert.setLong(6, Long.parseLong(dateFormat.format(new Date())));

        insert.executeUpdate();
      }
    } catch (SQLException e) {
      logger.error("Exception occured in addSMSToDB("+session.getAbonent()+", "+session.getConnectionName()+"):", e);
    } catch (NumberFormatException e) {
      logger.error("Exception occured in addSMSToDB("+session.getAbonent()+", "+session.getConnectionName()+"):", e);
    }
  }
}
