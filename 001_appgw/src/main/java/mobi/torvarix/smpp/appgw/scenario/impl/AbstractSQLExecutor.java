/*
 * Base class for executors that need a database connection: init picks the pool name, and
 * getConnection borrows a fresh connection from that named pool on every call.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import mobi.torvarix.smpp.appgw.scenario.Executor;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.sql.pool.ConnectionPool;

public abstract class AbstractSQLExecutor implements Executor {

  private String poolName = "default";

  public void init(Properties config) throws ScenarioInitializationException {
    if (config != null) {
      // A null config or an absent pool.name key keeps the pool name "default".
      poolName = config.getProperty("pool.name", poolName);
    }
  }

  protected Connection getConnection() throws SQLException {
    return ConnectionPool.getConnection(poolName);
  }
}
