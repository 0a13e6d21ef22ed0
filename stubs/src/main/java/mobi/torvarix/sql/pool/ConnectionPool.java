package mobi.torvarix.sql.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Stands in for the maker's library mobi.torvarix.sql.pool, which can't be had.
 * Named JDBC connection pools, one HikariCP data source per pool name. close() on a connection
 * hands it back to its pool.
 *
 * Configuration keys (read from the Properties given to configurePools):
 *   sql.pools                    comma-separated pool names; default "default" (the name the
 *                                project uses unless configured otherwise)
 *   sql.pool.NAME.url            JDBC URL (required; a pool without it is skipped)
 *   sql.pool.NAME.user           user name (optional)
 *   sql.pool.NAME.password       password (optional)
 *   sql.pool.NAME.driver         JDBC driver class (optional; JDBC 4 drivers register themselves)
 *   sql.pool.NAME.size           maximum number of connections; default 5
 *   sql.pool.NAME.autocommit     auto-commit of the handed-out connections (true/yes/1); default
 *                                false, because several callers commit() unconditionally
 * Example:
 *   use.sql=yes
 *   sql.pools=default
 *   sql.pool.default.url=jdbc:postgresql://localhost/sme
 *   sql.pool.default.user=sme
 *   sql.pool.default.password=secret
 *
 * A pool that cannot start (bad URL, unknown driver, database unreachable at start-up) is logged
 * and skipped; getConnection on it then throws SQLException like an unknown name.
 */
public class ConnectionPool {

  private static Logger logger = Logger.getLogger(ConnectionPool.class);

  public static final String DEFAULT_POOL = "default";
  private static final int DEFAULT_SIZE = 5;

  private static final Map<String, HikariDataSource> pools = new ConcurrentHashMap<String, HikariDataSource>();

  private ConnectionPool() {
  }

  /**
   * Starts the pools listed in sql.pools. A pool already running under the same name is closed
   * and replaced.
   */
  public static synchronized void configurePools(Properties config) {
    String names = config.getProperty("sql.pools", DEFAULT_POOL);
    for (String name : names.split(",")) {
      name = name.trim();
      if (name.length() == 0) continue;
      String prefix = "sql.pool." + name + '.';
      String url = value(config, prefix + "url");
      if (url == null) {
        logger.error("Pool \"" + name + "\" skipped: \"" + prefix + "url\" not specified.");
        continue;
      }
      try {
        HikariConfig hc = new HikariConfig();
        hc.setPoolName(name);
        hc.setJdbcUrl(url);
        String driver = value(config, prefix + "driver");
        if (driver != null) hc.setDriverClassName(driver);
        String user = value(config, prefix + "user");
        if (user != null) hc.setUsername(user);
        String password = config.getProperty(prefix + "password");
        if (password != null) hc.setPassword(password);
        hc.setMaximumPoolSize(intValue(config, prefix + "size", DEFAULT_SIZE));
        String ac = value(config, prefix + "autocommit");
        hc.setAutoCommit(ac != null && (ac.equalsIgnoreCase("true") || ac.equalsIgnoreCase("yes") || ac.equals("1")));

        HikariDataSource ds = new HikariDataSource(hc);
        HikariDataSource old = pools.put(name, ds);
        if (old != null) old.close();
        if (logger.isInfoEnabled())
          logger.info("Pool \"" + name + "\" started: " + url + ", size " + hc.getMaximumPoolSize() + ", autocommit " + hc.isAutoCommit());
      } catch (Exception e) {
        logger.error("Pool \"" + name + "\" could not be started and is skipped.", e);
      }
    }
  }

  /**
   * A connection from the named pool; close() returns it.
   * @throws SQLException if there is no such pool or no connection could be had in time
   */
  public static Connection getConnection(String poolName) throws SQLException {
    HikariDataSource ds = poolName == null ? null : pools.get(poolName);
    if (ds == null) throw new SQLException("Unknown connection pool \"" + poolName + "\"");
    return ds.getConnection();
  }

  /**
   * Closes every pool.
   */
  public static synchronized void shutdownAll() {
    for (Map.Entry<String, HikariDataSource> e : pools.entrySet()) {
      try {
        e.getValue().close();
      } catch (Exception ex) {
        logger.warn("Pool \"" + e.getKey() + "\" could not be closed.", ex);
      }
    }
    pools.clear();
  }

  private static String value(Properties config, String key) {
    String v = config.getProperty(key);
    if (v == null) return null;
    v = v.trim();
    return v.length() == 0 ? null : v;
  }

  private static int intValue(Properties config, String key, int def) {
    String v = value(config, key);
    if (v == null) return def;
    try {
      return Integer.parseInt(v);
    } catch (NumberFormatException e) {
      logger.warn("\"" + key + "\" is not a number: " + v + "; using " + def);
      return def;
    }
  }
}
