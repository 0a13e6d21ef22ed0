/*
 * Records each tracked request as a row in the sesstrack table through one JDBC connection with
 * auto-commit off. init reads the JDBC settings and the tracking type, which selects one of three
 * insert statements, and starts a CommitThread that commits every commitTime milliseconds. Both
 * track methods go through store, which binds values into the shared statement under the
 * connection lock and then executes it. shutdown stops the thread after its final commit and then
 * closes the statement and connection.
 */
package mobi.torvarix.smpp.appgw.session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.InitializationException;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;

import org.apache.log4j.Logger;

public class SQLSessionTracker implements SessionTracker
{
  private static Logger logger = Logger.getLogger(SQLSessionTracker.class);

  private Connection connection = null;

  private PreparedStatement insert = null;

  boolean started = false;
  long commitTime = 1000;

  Object monitor = new Object();
  Object shutmon = new Object();

  /**
   * The default 0, used for any value other than "1" or "2", binds 9 columns. A value of 1 adds
   * sessionid and sessflag for 11 columns, and 2 also adds connection_name and operator for 13.
   */
  private int trackingType = 0;


  /**
   * Each pass waits up to commitTime on monitor and then commits, repeating while started is true.
   * After the loop, one more commit keeps rows inserted since the previous pass, and the notifyAll
   * on shutmon releases shutdown.
   */
  class CommitThread implements Runnable {
    public void run() {
      for(;;) {
        synchronized(monitor) {
          if(!started) break;
          try{
            monitor.wait(commitTime);
          } catch(InterruptedException e) {}
        }
        try {
          synchronized(connection) {
            connection.commit();
          }
        } catch(SQLException e) {
          logger.error("stats commit failed",e);
        }
      }
      try {
        synchronized(connection) {
          connection.commit();
        }
      } catch(SQLException e) {
        logger.error("stats commit failed",e);
      }
      synchronized(shutmon) {
        shutmon.notifyAll();
      }
    }
  }

  public void init(Properties config) throws InitializationException {
    String jdbcDriver = config.getProperty("jdbc.driver");
    String dbUrl = config.getProperty("jdbc.source");
    String dbUser = config.getProperty("jdbc.user");
    String dbPassword = config.getProperty("jdbc.password");
    String strackingType = config.getProperty("session.tracking.type");


    if(strackingType != null && strackingType.equals("1"))
      trackingType = 1;

    if(strackingType != null && strackingType.equals("2"))
      trackingType = 2;

    if (jdbcDriver == null || dbUrl == null || dbUser == null || dbPassword == null)
      throw new InitializationException("SessionTracker initialization failed. Required parameter not found.");
    try {
      Class.forName(jdbcDriver);
      connection = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
      connection.setAutoCommit(false);

      if(trackingType == 1) {
        insert = connection.prepareStatement("insert into sesstrack(rdate, tm, abonent, source, scenario, page, data, target, error,sessionid,sessflag) " +
                                             "values (?,?,?,?,?,?,?,?,?,?,?)");
      } else if (trackingType == 2) {
        insert = connection.prepareStatement("insert into sesstrack(rdate, tm, abonent, source, scenario, page, data, target, error,sessionid,sessflag,connection_name, operator) " +
                                             "values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
      } else {
        insert = connection.prepareStatement("insert into sesstrack(rdate, tm, abonent, source, scenario, page, data, target, error) " +
                                             "values (?,?,?,?,?,?,?,?,?)");
      }
    } catch (ClassNotFoundException e) {
      throw new InitializationException("JDBC driver class \"" + jdbcDriver + "\" not found.",e);
    } catch (SQLException e) {
      // Closes whatever was already opened before the InitializationException is thrown, so a
      // failed prepare does not leave the connection open.
      if(insert != null) {
        try{
          insert.close();
        } catch(SQLException e1) {
          logger.warn("Could not close statement.", e1);
        }
      }
      if(connection != null) {
        try{
          connection.close();
        } catch(SQLException e1) {
          logger.warn("Could not close connection.", e1);
        }
      }
      throw new InitializationException("Could not prepare connection or one of statements.",e);
    }

    started = true;
    // The commit thread starts only after setup succeeds, so it always finds an open connection.
    new Thread(new CommitThread()).start();
    if (logger.isInfoEnabled())
      logger.info("SessionTracker created. type="+trackingType);

  }

  public void shutdown() {
    if(!started) return;

    // shutdown holds shutmon until wait releases it. The commit thread needs shutmon for its final
    // notifyAll, so that notify cannot come before shutdown is waiting.
    synchronized(shutmon) {
      started = false;
      synchronized(monitor) {
        monitor.notifyAll();
      }
      try{
        shutmon.wait();
      }catch(InterruptedException e){}
    }

    try{
      if (insert != null) {
        insert.close();
      }
    }catch(SQLException e) {
      logger.warn("Could not close statement.", e);
    }
    try{
      if (connection != null) {
        connection.close();
      }
    }catch(SQLException e) {
      logger.warn("Could not close connection.", e);
    }
  }


  public void track(Message request, Session session, String currentPage, ExecutingException exception) {
    // A failure records its scenario error code, while a normal response records 0.
    store(request,session,currentPage,exception.getScenarioError().getCode());
  }
  public void track(Message request, Session session, String currentPage, ExecutorResponse response) {
    store(request,session,currentPage,0);
  }

  private void store(Message request, Session session, String currentPage, int status)
  {

    try {

      Calendar cal = Calendar.getInstance();
      Timestamp tmst = new Timestamp(System.currentTimeMillis());
      // rdate and tm come from the same instant, so the day column always matches the timestamp.
      cal.setTime(tmst);

      // date as yyyymmdd
      int rdate = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + cal.get(Calendar.DAY_OF_MONTH);

      // Binding and executing under the lock the commit thread takes keeps concurrent calls from
      // mixing parameters and keeps a commit from landing mid-row.
      synchronized(connection) {
        insert.setInt(1,rdate);
        insert.setTimestamp(2,tmst);
        // The abonent column gets the source address and the source column gets the destination
        // address. Each value is cut to a fixed length, 30 here and 15 next, so a 40-character
        // address keeps its first 30 characters.
        insert.setString(3,(request.getSourceAddress().toString().length() > 30 ? request.getSourceAddress().toString().substring(0,30) : request.getSourceAddress().toString()));
        insert.setString(4,(request.getDestinationAddress().toString().length() > 15 ? request.getDestinationAddress().toString().substring(0,15) : request.getDestinationAddress().toString()));
        // A missing session value is stored as an empty string, not SQL NULL. Later values are cut
        // at 32, 25, 5 and 50 characters.
        if (session != null && session.getScenarioId() != null) {
          insert.setString(5,(session.getScenarioId().length() > 32 ? session.getScenarioId().substring(0,32) : session.getScenarioId()));
        } else
          insert.setString(5,"");

        if (currentPage != null) {
          insert.setString(6,(currentPage.length() > 32 ? currentPage.substring(0,32) : currentPage));
        } else
          insert.setString(6,"");
        insert.setString(7,(request.getMessage().length() > 32 ? request.getMessage().substring(0,32) : request.getMessage()));
        if (session != null && session.getPage() != null) {
          insert.setString(8,(session.getPage().length() > 32 ? session.getPage().substring(0,32) : session.getPage()));
        } else
          insert.setString(8,"");

        insert.setInt(9,status);

        // Parameters 10 to 13 are bound only when the statement prepared in init has them,
        // matching its column count.
        if (trackingType > 0) {
          if (session != null)
            insert.setString(10,(session.getSessionId().length() > 25 ? session.getSessionId().substring(0,25) : session.getSessionId()));
          else
            insert.setString(10,"");

          if (session != null && session.getFlag() != null) {
            insert.setString(11,(session.getFlag().length() > 5 ? session.getFlag().substring(0,5) : session.getFlag()));
          } else
            insert.setString(11,"");
        }

        if (trackingType == 2) {
          insert.setString(12,(request.getConnectionName().length() > 32 ? request.getConnectionName().substring(0,32) : request.getConnectionName()));

          if (session != null && session.getOperatorName() != null) {
            insert.setString(13,(session.getOperatorName().length() > 50 ? session.getOperatorName().substring(0,50) : session.getOperatorName()));
          } else
            insert.setString(13,"");
        }
        insert.executeUpdate();
      }
    } catch (SQLException e) {

      // A failed insert is logged and not retried, and the caller carries on.
      logger.error("Exception occured trying to insert tracking data",e);
    }
  }
}
