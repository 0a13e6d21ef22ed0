/*
 * Takes pending SMS rows from a database table one at a time and hands them to the outgoing SMPP
 * queue. init reads the properties resource, checks the pool, and stores the SQL texts and filters
 * in fields that later calls read, so it must run before execute. Each execute call runs getSms,
 * which scans the query result for the first row whose source address matches the configured masks
 * and builds a SubmitSM from it. That message is queued, and only then is its row deleted by id
 * through deleteSms. Every database call borrows its own pooled connection and returns it through
 * closeTransaction.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.SubmitSM;
import mobi.torvarix.smpp.api.pdu.data.InvalidAddressFormatException;
import mobi.torvarix.smpp.api.processing.IncomingQueue;
import mobi.torvarix.smpp.sme.InitializationException;
import mobi.torvarix.smpp.sme.OutgoingQueue;
import mobi.torvarix.smpp.sme.ReiterationTask;
import mobi.torvarix.smpp.sme.ReiterationTaskException;
import mobi.torvarix.sql.pool.ConnectionPool;
import mobi.torvarix.utils.RegexpUtils;

import org.apache.log4j.Logger;

/**
 * Периодически выбирает и помещает на отправку SMS из таблицы.
 */
public class WelcomeSmsSender implements ReiterationTask {

  private static Logger logger = Logger.getLogger(WelcomeSmsSender.class);

  /**
   * Regular expression built from the configured masks in init. getSms requires a row's source
   * address to match it as a whole, because Pattern.matches anchors both ends.
   */
  private String sourceAddressPattern = null;

  /**
   * Applies until init runs, and init never leaves it below 60000 ms. getReiterationPeriod returns
   * it.
   */
  private long reiterationInterval = 60 * 1000; // 1 minute

  /**
   * init keeps it within 0..1000 ms and getSendInterval returns it. Nothing in this class waits on
   * it.
   */
  private long sendInterval = 200; // 200ms

  /**
   * All are set in init from properties. getSms treats an empty connectionName or operatorName as
   * unset.
   */
  private String
      poolName = null,
      connectionName = null,
      operatorName = null,
      getSmsStatement = null,
      deleteSmsStatement = null;

  /**
   * Загрузка настроек.
   * @param configFile файл с настройками.
   * @throws InitializationException ошибка инициализации.
   */
  public void init(String configFile) throws InitializationException {

    Properties config = null;
    // If the resource is missing or unreadable, the error is only logged. config then stays an
    // empty Properties, the defaults below apply, and the masks check fails init.
    try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(configFile)) {
      config = new Properties();
      if (is == null)
        throw new IOException(configFile + " not found");
      config.load(is);
    } catch (IOException e) {
      logger.error("Could not load configuration from " + configFile, e);
    }

    // интервал поиска SMS в БД, не менее 1 минуты
    reiterationInterval = Long.parseLong(config.getProperty("welcome.sms.sender.reiteration.interval", "60000"));
    // Values under one minute are raised to it, so 30000 becomes 60000. A non-numeric value throws
    // NumberFormatException out of init.
    if (reiterationInterval < 60000)
      reiterationInterval = 60000;

    // интервал отправки, от 0 до 1000ms
    sendInterval = Long.parseLong(config.getProperty("welcome.sms.sender.send.interval", "200"));
    // Out-of-range values are reset to the 200 ms default rather than clamped, so 1500 becomes
    // 200, not 1000.
    if (sendInterval < 0 || sendInterval > 1000)
      sendInterval = 200;

    // адреса-фильтры SMS
    String masks = config.getProperty("welcome.sms.sender.source.address.masks", "");
    // Masks are required because getSms matches every row's source address against the resulting
    // pattern.
    if (masks.length() == 0)
      throw new InitializationException("\"welcome.sms.sender.source.address.masks\" not specified.");
    sourceAddressPattern = RegexpUtils.aggregateRegexp(masks);

    poolName = config.getProperty("welcome.sms.sender.pool.name", "").trim();
    if (poolName.length() == 0)
      throw new InitializationException("\"welcome.sms.sender.pool.name\" not specified.");

    // Проверка соединения
    Connection connection = null;
    // Borrows one connection and returns it at once, so an unusable pool fails init instead of the
    // first execute.
    try {
      connection = ConnectionPool.getConnection(poolName);
    } catch (SQLException e) {
      throw new InitializationException("Could not get connection from pool " + poolName, e);
    } finally {
      // Also runs with a null connection when the pool threw, because closeTransaction skips null
      // arguments.
      closeTransaction(connection, null, null);
    }

    getSmsStatement = config.getProperty("welcome.sms.sender.sql.get.sms", "");
    if (getSmsStatement.length() == 0)
      throw new InitializationException("\"welcome.sms.sender.sql.get.sms\" not specified.");
    deleteSmsStatement = config.getProperty("welcome.sms.sender.sql.delete.sms", "");
    if (deleteSmsStatement.length() == 0)
      throw new InitializationException("\"welcome.sms.sender.sql.delete.sms\" not specified.");

    // имя подключения
    connectionName = config.getProperty("welcome.sms.sender.connection.name", "");
    // имя оператора
    operatorName = config.getProperty("welcome.sms.sender.operator.name", "");

    if (logger.isInfoEnabled())
      logger.info(getName() + " initialized.");
  }

  public String getName() {
    return "WelcomeSmsSender";
  }

  public long getReiterationPeriod() {
    return reiterationInterval;
  }

  public long getSendInterval() {
    return sendInterval;
  }

  /**
   * Nothing to release, because every method returns its connection before it finishes.
   */
  public void clearResources() {
  }

  /**
   * Ищет SMS в БД и помещает ее на отправку.
   * @param inQueue входящая очередь.
   * @param outQueue исходящая очередь.
   * @return признак наличия новых SMS.
   * @throws ReiterationTaskException ошибка работы с БД.
   */
  public boolean execute(IncomingQueue inQueue, OutgoingQueue outQueue) throws ReiterationTaskException {
    // The message is queued before its row is deleted. A failed send therefore leaves the row in
    // the table, where a later call finds it again.
    Message message = getSms();
    if (message != null) {
      if (logger.isDebugEnabled())
        logger.debug("Found message: " + message.toString());
      try {
        // Помещаем на отправку
        outQueue.send(message);
      } catch (SmppException e) {
        throw new ReiterationTaskException("Could not send message " + message, e);
      }
      // getSms stored msgId from column 1 as an Integer, which unboxes to the int that deleteSms
      // binds.
      deleteSms((Integer) message.getAppInfo("msgId"));
      // true tells the caller a message was found and queued. false means no row passed the
      // filter.
      return true;
    } else {
      if (logger.isDebugEnabled())
        logger.debug("No new messages.");
      return false;
    }
  }

  /**
   * Ищет SMS в БД.
   * @return SMS.
   * @throws ReiterationTaskException ошибка работы с БД.
   */
  private Message getSms() throws ReiterationTaskException {

    if (logger.isDebugEnabled())
      logger.debug("Search for send messages");
    Connection connection = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      connection = ConnectionPool.getConnection(poolName);
      stmt = connection.prepareStatement(getSmsStatement);
      rs = stmt.executeQuery();

      // Rows are read in the order the configured query returns them. Column 1 is the id, 2 the
      // destination, 3 the source and 5 the text. A row whose source is null, empty or off the
      // pattern is skipped, and the first row that passes is returned, so each call yields at most
      // one message.
      while (rs.next()) {

        Message result = new SubmitSM();
        result.setAppInfo("msgId", rs.getInt(1));
        String abonent = rs.getString(2);
        result.setDestinationAddress(abonent);
        String source = rs.getString(3);
        result.setSourceAddress(source);
        if (operatorName.length() > 0)
          result.setAppInfo("operatorName", operatorName);
        // An empty name leaves the message's connection name unset. The literal [db] takes it from
        // the row's fourth column, and any other value is applied to every message.
        if (connectionName.length() > 0) {
          if (connectionName.equals("[db]")) {
            // Имя подключения из БД
            result.setConnectionName(rs.getString(4));
          } else
            result.setConnectionName(connectionName);
        }
        result.setMessage(rs.getString(5));
        // проверка на соответствие адреса источника настройкам
        if (source != null && source.length() != 0 && Pattern.matches(sourceAddressPattern, source)) {
          // The finally block still closes the result set, statement and connection before the
          // message reaches the caller.
          return result;
        } else
          if (logger.isDebugEnabled())
            logger.debug("Source address pattern for this SmsSender "+sourceAddressPattern+
                " does not match "+source);
      }
      return null;
    } catch (SQLException e) {
      logger.warn("Could not get SMS.", e);
      throw new ReiterationTaskException("Could not get SMS.", e);
    } catch (InvalidAddressFormatException e) {
      logger.warn("Could not get SMS.", e);
      throw new ReiterationTaskException("Could not get SMS.", e);
    } finally {
      closeTransaction(connection, stmt, rs);
    }
  }

  /**
   * Удаляет SMS из БД.
   * @param id идентификатор SMS.
   * @throws ReiterationTaskException ошибка работы с БД.
   */
  private void deleteSms(int id) throws ReiterationTaskException {
    Connection connection = null;
    PreparedStatement stmt = null;
    try {
      connection = ConnectionPool.getConnection(poolName);
      stmt = connection.prepareStatement(deleteSmsStatement);
      // The delete statement must take the message id as its first parameter.
      stmt.setInt(1, id);
      stmt.executeUpdate();
      // Commits explicitly only when the connection is not in auto-commit mode, so the delete
      // takes effect in either mode.
      if (!connection.getAutoCommit()) {
        connection.commit();
      }
    } catch (SQLException e) {
      logger.warn("Could not delete SMS.", e);
      throw new ReiterationTaskException("Could not delete SMS.", e);
    } finally {
      closeTransaction(connection, stmt, null);
    }
  }

  /**
   * Closes in reverse order of acquisition and accepts nulls, so callers pass whatever they
   * managed to open. Each close failure is only logged, so the remaining resources are still
   * closed.
   */
  private static void closeTransaction(Connection connection, PreparedStatement stmt, ResultSet rs) {
    if (rs!=null) {
      try {
        rs.close();
      } catch (SQLException e) {
        logger.warn("Could not close ResultSet.", e);
      }
    }
    if (stmt!=null) {
      try {
        stmt.close();
      } catch (SQLException e) {
        logger.warn("Could not close PreparedStatement.", e);
      }
    }
    if (connection!=null) {
      try {
        connection.close();
      } catch (SQLException e) {
        logger.warn("Could not close Connection.", e);
      }
    }
  }
}
