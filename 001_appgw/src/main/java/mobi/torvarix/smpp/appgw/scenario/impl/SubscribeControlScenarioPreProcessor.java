/*
 * Decides which page a session starts on from the abonent's subscription to the service address.
 * process looks up a row by abonent and service address; an expired date, or zero clicks or orders
 * when those checks are on, sends the user to the subscribe page, while a live subscription sets
 * the start page if one is configured. With no row, a trial subscription is inserted when trials
 * are enabled, otherwise the subscribe page is set. It returns null on every path and acts only
 * through the session's page.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessorResponse;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class SubscribeControlScenarioPreProcessor extends AbstractSQLScenarioPreProcessor {
  private static Logger logger = Logger.getLogger(SubscribeControlScenarioPreProcessor.class);
  
  private String selectSubscribeStatement;
  private String insertSubscribeStatement;
  private String startPage;
  private String subscribePage;
  /**
   * Trial length added to the current time in milliseconds; for example 86400000 gives an expiry
   * one day ahead.
   */
  private long trialPeriod;
  private int trialPeriodClicks;
  private boolean clicksControlEnabled;
  private boolean ordersControlEnabled;
  private boolean trialPeriodEnabled;
  
  /**
   * Both trial numbers are mandatory: an absent property becomes "" and fails to parse, so init
   * throws.
   */
  public void init(Properties config) throws ScenarioInitializationException {
    selectSubscribeStatement = config.getProperty("statement.select.subscribe", "");
    if (selectSubscribeStatement.length() == 0)
      throw new ScenarioInitializationException("Property \"statement.select.subscribe\" is missed!");
    insertSubscribeStatement = config.getProperty("statement.insert.subscribe", "");
    if (insertSubscribeStatement.length() == 0)
      throw new ScenarioInitializationException("Property \"statement.insert.subscribe\" is missed!");
    startPage = config.getProperty("start.page");
    subscribePage = config.getProperty("subscribe.page", "");
    if (subscribePage.length() == 0)
      throw new ScenarioInitializationException("Property \"subscribe.page\" is missed!");
    try {
      trialPeriod = Long.parseLong(config.getProperty("trial.period", ""));
    } catch (NumberFormatException e) {
      throw new ScenarioInitializationException("Illegal \"trial.period\" property value: "+config.getProperty("trial.period")
        , e);
    }
    try {
      trialPeriodClicks = Integer.parseInt(config.getProperty("trial.period.clicks", ""));
    } catch (NumberFormatException e) {
      throw new ScenarioInitializationException("Illegal \"trial.period.clicks\" property value: "+config.getProperty("trial.period.clicks")
        , e);
    }
    clicksControlEnabled = Boolean.valueOf(config.getProperty("clicks.control.enabled", "false"));
    ordersControlEnabled = Boolean.valueOf(config.getProperty("orders.control.enabled", "false"));
    // Trial subscriptions default to on, while the click and order checks default to off.
    trialPeriodEnabled = Boolean.valueOf(config.getProperty("trial.period.enabled", "true"));
  }

  public ScenarioPreProcessorResponse process(Session data, Message request) throws ScenarioPreProcessingException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet res = null;
    try {
      con = getConnection();
      stmt = con.prepareStatement(selectSubscribeStatement);
      // The select must take abonent then service address and return expiry date, clicks and
      // optionally orders as columns 1 to 3.
      stmt.setString(1, data.getAbonent().getAddress());
      stmt.setString(2, data.getAddress().getAddress());
      res = stmt.executeQuery();
      if (res.next()) {
        Timestamp exp_date = res.getTimestamp(1);
        int clicks = res.getInt(2);
        int orders = 0;
        try {
          orders = res.getInt(3);
        } catch (SQLException e) {}
        // A null expiry never expires by date; with click control on, a row with a future date but
        // 0 clicks still gets the subscribe page.
        if (exp_date!=null&&exp_date.getTime()<System.currentTimeMillis()
          || (clicksControlEnabled && clicks == 0)
          || (ordersControlEnabled && orders == 0))
        {
          if (logger.isDebugEnabled())
            logger.debug("Subscription expired for abonent "+data.getAbonent());
          data.setPage(subscribePage);
        } else {
          if (logger.isDebugEnabled())
            logger.debug("Abonent "+data.getAbonent()+" is already subscribed to service "+data.getAddress());
          // Without a configured start page the session keeps whatever page it already had.
          if (startPage != null) {
            data.setPage(startPage);
          }
        }
      } else {
        // Closed early because stmt is reused for the insert; finally closes them again, which
        // JDBC allows for already-closed objects.
        res.close();
        stmt.close();
        if (logger.isDebugEnabled())
          logger.debug("Abonent "+data.getAbonent()+" is not subscribed to service "+data.getAddress());
        if (trialPeriodEnabled) {
          stmt = con.prepareStatement(insertSubscribeStatement);
          // The insert binds expiry, trial clicks, abonent and service address in that order.
          stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()+trialPeriod));
          stmt.setInt(2, trialPeriodClicks);
          stmt.setString(3, data.getAbonent().getAddress());
          stmt.setString(4, data.getAddress().getAddress());
          if (stmt.executeUpdate() > 0) {
            if (logger.isDebugEnabled())
              logger.debug("Added trial subscription for abonent "+data.getAbonent());
          }
          else
            logger.warn("No rows updated!");
          if (!con.getAutoCommit())
            con.commit();
          if (startPage != null) {
            data.setPage(startPage);
          }
        } else {
          data.setPage(subscribePage);
        }
      }
    }
    catch (SQLException e) {
      // Any SQL error is only logged; the page stays as it was and process still returns null.
      logger.error(e);
    }
    finally {
      if (res != null){
        try { res.close(); }
        catch (SQLException e) {
          logger.error("Error at close ResultSet: " +e, e);
        }
      }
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
    return null;
  }
}
