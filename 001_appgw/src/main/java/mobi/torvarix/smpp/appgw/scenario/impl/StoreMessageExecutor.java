/*
 * Inserts one configured message row for the session's abonent and returns a fixed page. init
 * reads the insert SQL, the page, the message text and the address from properties, rejecting any
 * that are missing or empty, while the connection name is optional. execute binds them in a fixed
 * order on a fresh connection per call and closes everything afterwards.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class StoreMessageExecutor extends AbstractSQLExecutor {

  private static Logger logger = Logger.getLogger(StoreMessageExecutor.class);
  
  private String insertStatement;
  private String page;
  private String message;
  private String address;
  private String connectionName;
  
  public void init(Properties config) throws ScenarioInitializationException {
    insertStatement = config.getProperty("statement.insert", "");
    if (insertStatement.length() == 0)
      throw new ScenarioInitializationException("Property \"statement.insert\" is missed!");
    page = config.getProperty("page.text", "");
    if (page.length() == 0)
      throw new ScenarioInitializationException("Property \"page.text\" is missed!");
    message = config.getProperty("store.message.text", "");
    if (message.length() == 0)
      throw new ScenarioInitializationException("Property \"store.message.text\" is missed!");
    address = config.getProperty("store.message.address", "");
    if (address.length() == 0)
      throw new ScenarioInitializationException("Property \"store.message.address\" is missed!");
    // No default here: when absent, the third parameter is bound as SQL NULL.
    connectionName = config.getProperty("store.message.connection.name");
  }

  public ExecutorResponse execute(Session state, Message request) throws ExecutingException {
    Connection con = null;
    PreparedStatement stmt = null;
    try {
      con = getConnection();
      stmt = con.prepareStatement(insertStatement);
      // Parameter order the configured SQL must follow: 1 configured address, 2 abonent address, 3
      // connection name, 4 message text.
      stmt.setString(1, address);
      stmt.setString(2, state.getAbonent().getAddress());
      if (connectionName != null)
        stmt.setString(3, connectionName);
      else
        stmt.setNull(3, Types.VARCHAR);
      stmt.setString(4, message);
      stmt.executeUpdate();
      // Commits only when the connection is not in auto-commit mode, where an explicit commit is
      // needed.
      if (!con.getAutoCommit())
        con.commit();
      return new ExecutorResponse(false, new String[]{page});
    }
    catch (SQLException e) {
      logger.error("SQL Error: " + e, e);
      // A database failure is logged and reported as a null response rather than an exception.
      return null;
    }
    finally {
      if (stmt != null){
        try { stmt.close(); }
        catch (SQLException e) {
          logger.error("Error at close Statement: " +e, e);
        }
      }
      if (con != null){
        try { con.close(); }
        catch (SQLException e) {
          logger.error("Error at close Connection: " +e, e);
        }
      }
    }
  }
}
