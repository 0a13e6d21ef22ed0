/*
 * Maps a subscriber address to a numeric region id by finding the longest prefix mask that matches
 * it in a database table of region masks. One shared instance is configured from Properties
 * through getInstance(Properties); afterwards the no-argument getInstance() returns it. Each
 * getRegion call first checks whether the reload interval has passed, then searches the in-memory
 * mask cache, and falls back to a pooled database query. A hit from the database is added to the
 * cache.
 */
package mobi.torvarix.smpp.sme.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import mobi.torvarix.smpp.api.pdu.data.Address;
import mobi.torvarix.smpp.sme.InitializationException;
import mobi.torvarix.sql.pool.ConnectionPool;

import org.apache.log4j.Logger;

public class RegionManager {

  static Logger logger = Logger.getLogger(RegionManager.class);

  /**
   * Cached RegionMask entries. Stays null when the manager is disabled, and is replaced by a fresh
   * empty list on every reload.
   */
  private List masks;
  /**
   * 1000*60*60*24 = 86,400,000 ms, so the cache is reloaded once a day unless
   * region.manager.reinit.interval overrides it.
   */
  private long reinitInterval = 1000 * 60 * 60 * 24L;
  private long initTime;
  /**
   * locate(mask, address)=1 keeps only masks that are a prefix of the address. Sorting by length
   * descending puts the most specific mask in the first row.
   */
  private String statement = "select region_id,mask from region_masks where locate(mask, cast(? as varchar(12)))=1 order by length(mask) desc";
  private String poolName = "default";
  private boolean cacheEnebled = true;
  private boolean initMasks = false;
  private boolean enabled = false;

  private static RegionManager instance = null;

  /**
   * Only the first call creates and configures the instance. Later calls ignore their config, log
   * a warning with a stack trace and return the existing instance.
   */
  public static RegionManager getInstance(Properties config) throws InitializationException {
    if (instance == null) {
      instance = new RegionManager();
      instance.init(config);
      return instance;
    } else {
      logger.warn("attempt to initialize RegionManger singletone twice", new Exception("attempt to initialize RegionManger singletone twice"));
      return instance;
    }
  }

  /**
   * Throws IllegalStateException unless getInstance(Properties) has already run.
   */
  public static RegionManager getInstance() {
    if (instance == null) {
      RuntimeException re = new IllegalStateException("singletone was not initialized RegionManager.getInstance(Properties config) should be used above");
      logger.error("singletone was not initialized RegionManager.getInstance(Properties config) should be used above", re);
      throw re;
    }
    return instance;
  }

  private RegionManager() {
  }

  public void init(Properties config) throws InitializationException {
    if (logger.isInfoEnabled()) {
      logger.info("Init RegionManager");
    }

    // When disabled, no other property is read and masks stays null. getRegion then returns 0
    // before it touches the cache.
    enabled = Boolean.valueOf(config.getProperty("region.manager.enabled", String.valueOf(enabled)));
    if (!enabled) {
      if (logger.isInfoEnabled()) {
        logger.info("RegionManager is disabled (not configured).");
      }
      return;
    }

    initTime = System.currentTimeMillis();
    masks = new LinkedList();

    try {
      // An unparsable value is logged, and the default interval is kept.
      reinitInterval = Long.parseLong(config.getProperty("region.manager.reinit.interval", String.valueOf(reinitInterval)));
    } catch (NumberFormatException e) {
      logger.warn("Bad value of \"region.manager.reinit.interval\" propertie: " +
              config.getProperty("region.manager.reinit.interval"), e);
    }

    statement = config.getProperty("region.manager.statement", statement);
    poolName = config.getProperty("region.manager.pool", poolName);
    initMasks = Boolean.valueOf(config.getProperty("region.manager.init.masks", String.valueOf(initMasks)));
    cacheEnebled = Boolean.valueOf(config.getProperty("region.manager.cache.enabled", String.valueOf(cacheEnebled)));
    // With init.masks the whole table is loaded up front. Otherwise the cache fills only from
    // database hits in getRegion.
    if (initMasks) {
      initMasks();
    }

    if (logger.isInfoEnabled()) {
      logger.info("RegionManager initialized.");
    }
  }

  /**
   * Runs on every lookup but does nothing until the interval since initTime has passed. It then
   * drops the cache so table changes become visible, and reloads it when precaching is on.
   */
  private void reinit() {
    if (System.currentTimeMillis() - initTime < reinitInterval) return;
    if (logger.isInfoEnabled()) {
      logger.info("Reinit RegionManager");
    }
    if (!enabled) return;

    initTime = System.currentTimeMillis();
    masks = new LinkedList();
    if (initMasks) {
      initMasks();
    }
    System.gc();
  }

  private void initMasks() {
    if (logger.isInfoEnabled()) logger.info("Precache RegionManager region masks");

    PreparedStatement stmt = null;
    ResultSet res = null;
    Connection con = null;

    try {
      con = getConnection();
      stmt = con.prepareStatement("select region_id, mask from region_masks");
      res = stmt.executeQuery();

      while (res.next()) {
        // Appending ".*" turns Pattern.matches, which must match the whole address, into a prefix
        // test: "7912" becomes "7912.*", which matches "79121234567".
        masks.add(new RegionMask(res.getInt(1), res.getString(2) + ".*"));
      }

    } catch (SQLException e) {
      logger.error("Error at init RegionManager: " + e, e);
      // Throwing this without a throws clause means InitializationException is unchecked, so a
      // database error here escapes from init or getRegion.
      throw new InitializationException("Error at init RegionManager: " + e, e);
    } finally {
      if (res != null) try {
        res.close();
      } catch (SQLException e) {
        logger.error("Error at close ResultSet: " + e, e);
      }
      if (stmt != null) try {
        stmt.close();
      } catch (SQLException e) {
        logger.error("Error at close Statement: " + e, e);
      }
      if (con != null) try {
        con.close();
      } catch (SQLException e) {
        logger.error("Error at close Connection: " + e, e);
      }
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Returns 0 both when the manager is disabled and when no mask matches.
   */
  public int getRegion(Address abonent) {
    if (!enabled) return 0;

    reinit();

    if (cacheEnebled) {
      RegexpKey key = new RegexpKey(abonent.getAddress());
      long time = System.currentTimeMillis();
      // RegexpKey.equals decides the match. Of the cached masks that match the address the
      // longest wins, as in the database lookup.
      RegionMask mask = null;
      // This loop walks a toArray snapshot. Example: if the cache holds "79.*" with id 5 and
      // "7912.*" with id 9, the address 79121234567 matches both, and the longer mask gives 9.
      for (Object o : masks.toArray())
        if (key.equals(o) && (mask == null || ((RegionMask) o).mask.length() > mask.mask.length()))
          mask = (RegionMask) o;
      if (mask != null) {
        if (logger.isDebugEnabled())
          logger.debug("Cache region search time: " + (System.currentTimeMillis() - time));
        return mask.id;
      } else if (logger.isDebugEnabled()) {
        logger.debug("Region mask for " + abonent + " not found in cache");
      }
    }

    PreparedStatement stmt = null;
    ResultSet res = null;
    Connection con = null;

    try {
      con = getConnection();
      stmt = con.prepareStatement(statement);
      stmt.setString(1, abonent.getAddress());
      long time = System.currentTimeMillis();
      res = stmt.executeQuery();
      if (logger.isDebugEnabled())
        logger.debug("Database region search time: " + (System.currentTimeMillis() - time));
      // Only the first row is used. With the default statement, that row is the longest matching
      // prefix.
      if (res.next()) {
        RegionMask mask = new RegionMask(res.getInt(1), res.getString(2) + ".*");
        // Cached so that later addresses with this prefix are found without a query.
        if (cacheEnebled) masks.add(mask);
        return mask.id;
      }
    } catch (SQLException e) {
      logger.error("Error at init RegionManager: " + e, e);
      // Query errors are rethrown rather than turned into a 0 result.
      throw new InitializationException("Error at init RegionManager: " + e, e);
    } finally {
      if (res != null) try {
        res.close();
      } catch (SQLException e) {
        logger.error("Error at close ResultSet: " + e, e);
      }
      if (stmt != null) try {
        stmt.close();
      } catch (SQLException e) {
        logger.error("Error at close Statement: " + e, e);
      }
      if (con != null) try {
        con.close();
      } catch (SQLException e) {
        logger.error("Error at close Connection: " + e, e);
      }
    }

    logger.warn("Region for abonent " + abonent + " not found!");

    return 0;

  }

  private Connection getConnection() throws SQLException {
    return ConnectionPool.getConnection(poolName);
  }

  // Lookup key for the cached masks: "equals" a cached RegionMask whose regexp matches the address
  static class RegexpKey {
    private String key = null;

    public RegexpKey(String key) {
      this.key = key;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof RegionMask)) return false;

      String regexpKey = (((RegionMask) o).mask);

      // Compiles the cached mask as a regular expression on every comparison and requires it to
      // match the entire address.
      return Pattern.matches(regexpKey, key);

    }

    @Override
    public int hashCode() {
      // The lookup uses only equals, and equals is true only against a RegionMask.
      return key != null ? key.hashCode() : 0;
    }
  }

  /**
   * Pairs the region id that getRegion returns with its mask, which is already stored in
   * regular-expression form with the ".*" suffix.
   */
  static class RegionMask {
    int id;
    String mask;

    public RegionMask(int id, String mask) {
      this.id = id;
      this.mask = mask;
    }
  }
}
