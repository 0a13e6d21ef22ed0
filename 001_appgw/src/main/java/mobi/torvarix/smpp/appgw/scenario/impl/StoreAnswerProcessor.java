/*
 * Stores each answer a session gives to a scenario question, either as a row in a results table or
 * as a line in an append-only text file. init must run first: it opens the optional file named by
 * storage.file and test-prepares the insert, turning off the database path when that fails and
 * refusing to start when neither store is ready. process hands session fields and the message text
 * to writeAnswer, which uses the database when it is on and falls back to the file when it is off
 * or when an insert fails.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.InitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class StoreAnswerProcessor extends AbstractSQLScenarioStateProcessor {

  private static Logger logger = Logger.getLogger(StoreAnswerProcessor.class);
  /**
   * Shared single instance, built lazily by getInstance; the private constructor leaves no other
   * way to create one.
   */
  private static StoreAnswerProcessor instance = null;

  /**
   * Append-mode writer for the fallback file; null means file storage is off, which writeInFile
   * checks before writing.
   */
  private PrintWriter failedRecs = null;
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

  private static final String INSERT = "insert into results(abonent, address, scenario, question, answer, rdate, connection_name, operator) values (?, ?, ?, ?, ?, ?, ?, ?)";
  /**
   * SQL in use; init sets it to null when the test prepare fails, and writeAnswer reads null as
   * "database off".
   */
  private String insert = INSERT;

  private StoreAnswerProcessor() {
  }
  public static StoreAnswerProcessor getInstance() {
    if (instance == null)
      instance = new StoreAnswerProcessor();
    return instance;
  }

  @Override
  public void init(Properties iniProperties) throws ScenarioInitializationException {
    // The base class receives the properties as given, before a null set is replaced by an empty
    // one here.
    super.init(iniProperties);
    if (iniProperties == null)
      iniProperties = new Properties();
    if (iniProperties.getProperty("storage.file") != null) {
      try {
        failedRecs = new PrintWriter(new FileWriter(iniProperties.getProperty("storage.file"), true));
        if (logger.isInfoEnabled())
          logger.info("File storage prepared.");
      }
      catch (IOException e) {
        logger.error("Could not open storage file. File storage will be ignored.", e);
        failedRecs = null;
      }
    }
    else {
      if (logger.isInfoEnabled())
        logger.info("File storage will be ignored.");
    }

    // Reset before the test so a repeat init can turn database storage back on after an earlier
    // failure.
    insert = INSERT;
    Connection connection = null;
    PreparedStatement stmt = null;
    try {
      connection = getConnection();
      // The statement is only prepared and closed here to prove the connection and SQL work; each
      // write prepares its own.
      stmt = connection.prepareStatement(insert);
      if (logger.isInfoEnabled())
        logger.info("DB storage is prepared.");
    } catch (SQLException e) {
      logger.error("Could not prepare connection or one statement. DB storage will be ignored.", e);
      insert = null;
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          logger.warn("Could not close statement.", e);
        }
      }
      if (connection != null) {
        try {
          connection.close();
        } catch (SQLException e) {
          logger.warn("Could not close connection.", e);
        }
      }
    }

    // Startup fails only when both stores are unusable; one working store is enough.
    if (failedRecs == null && insert == null)
      throw new InitializationException("Neither file no DB storage no prepared. See logs for more details.");
    if (logger.isInfoEnabled())
      logger.info("Storage created.");
  }

  public void process(Session data, Message request) {
    writeAnswer(data.getAbonent().getAddress(), data.getAddress().getAddress(), data.getScenarioId(), data.getQuestion(), request.getMessage(), data.getConnectionName(), data.getOperatorName());
  }

  private void writeAnswer(String abonent, String address, String scenario, int question, String answer, String connName, String operatorName) {
    if (insert == null)
      writeInFile(abonent, address, scenario, question, answer);
    else {
      Connection connection = null;
      PreparedStatement stmt = null;
      try {
        connection = getConnection();
        stmt = connection.prepareStatement(insert);
        stmt.setString(1, abonent);
        stmt.setString(2, address);
        stmt.setString(3, scenario);
        stmt.setInt(4, question);
        stmt.setString(5, answer);
        // rdate gets the current time as milliseconds since the epoch, not a SQL date.
        stmt.setLong(6, Calendar.getInstance().getTime().getTime());
        stmt.setString(7, connName);
        stmt.setString(8, operatorName);
        stmt.executeUpdate();
        // The insert is committed explicitly; a failure here lands in the catch, so the answer
        // goes to the file instead.
        connection.commit();
      }
      catch (SQLException e) {
        logger.error("Exception occured in writeAnswer(" + abonent + ',' + address + ',' + scenario + ',' + question + ',' + answer + "):", e);
        // On any database error the record goes to the file if file storage is on, without the
        // connection and operator fields.
        writeInFile(abonent, address, scenario, question, answer);
      } finally {
        if (stmt != null) {
          try {
            stmt.close();
          } catch (SQLException e) {
            logger.warn("Could not close statement.", e);
          }
        }
        if (connection != null) {
          try {
            connection.close();
          } catch (SQLException e) {
            logger.warn("Could not close connection.", e);
          }
        }
      }
    }
  }

  private void writeInFile(String abonent, String address, String scenario, int question, String answer) {
    // file storage may be disabled
    if (failedRecs == null)
      return;
    failedRecs.print(abonent);
    failedRecs.print(',');
    failedRecs.print(address);
    failedRecs.print(',');
    failedRecs.print(scenario);
    failedRecs.print(',');
    failedRecs.print(question);
    failedRecs.print(',');
    failedRecs.print(answer);
    failedRecs.print(',');
    // Each line is abonent,address,scenario,question,answer,time, with time as 14 digits from year
    // to second; flush pushes the line out at once instead of leaving it buffered.
    failedRecs.println(sdf.format(Calendar.getInstance().getTime()));
    failedRecs.flush();
  }
}
