package mobi.torvarix.smpp.appgw;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.torvarix.sql.pool.ConnectionPool;

/**
 * A fresh in-memory H2 database with the shipped schema (conf/schema.sql, on the test classpath,
 * loaded the way the shipped URLs load it), as the SQL pool "default" that the SME would start,
 * and for the gateway's own JDBC settings. It lives until close(), also while an SME starts its
 * pools anew.
 */
public class Database implements AutoCloseable {

  private static final AtomicInteger count = new AtomicInteger();

  public final String url = "jdbc:h2:mem:test" + count.incrementAndGet() + ";INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

  private final Connection keep;

  public Database() throws SQLException {
    keep = DriverManager.getConnection(url, "sa", "");
    ConnectionPool.configurePools(sme(new Properties()));
  }

  /** An SME's settings with its SQL pool "default" on this database. */
  public Properties sme(Properties config) {
    config.setProperty("use.sql", "yes");
    config.setProperty("sql.pool.default.url", url);
    config.setProperty("sql.pool.default.user", "sa");
    config.setProperty("sql.pool.default.password", "");
    return config;
  }

  /** The gateway's settings with its jdbc.* (SQLSessionTracker, AddBannerSmsManager) on this database. */
  public Properties jdbc(Properties config) {
    config.setProperty("jdbc.source", url);
    return config;
  }

  /** The rows of a query, each as its column values. */
  public List<List<Object>> rows(String sql, Object... params) throws SQLException {
    try (Connection c = ConnectionPool.getConnection("default"); PreparedStatement s = prepare(c, sql, params);
        ResultSet rs = s.executeQuery()) {
      List<List<Object>> rows = new ArrayList<List<Object>>();
      while (rs.next()) {
        List<Object> row = new ArrayList<Object>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          row.add(rs.getObject(i));
        rows.add(row);
      }
      return rows;
    }
  }

  public void update(String sql, Object... params) throws SQLException {
    try (Connection c = ConnectionPool.getConnection("default"); PreparedStatement s = prepare(c, sql, params)) {
      s.executeUpdate();
      c.commit();
    }
  }

  private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
    PreparedStatement s = c.prepareStatement(sql);
    for (int i = 0; i < params.length; i++)
      s.setObject(i + 1, params[i]);
    return s;
  }

  public void close() throws SQLException {
    ConnectionPool.shutdownAll();
    keep.close();
  }
}
