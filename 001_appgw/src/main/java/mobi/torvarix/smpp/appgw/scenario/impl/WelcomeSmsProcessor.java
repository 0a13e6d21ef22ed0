/*
 * Decides on each call whether an abonent should get a welcome SMS and, if so, queues it by
 * inserting a row with a scheduled send time into the database. init takes its settings from the
 * init properties or, when config.file.name is set, from a classpath resource that recode then
 * re-decodes. It requires four SQL statements and the SMS body, and parses the resend interval and
 * send delay in milliseconds. process checks the visitor table and either inserts a new visitor
 * or, once the resend interval has passed, updates the visit time. It then inserts the queued SMS,
 * all on one connection and committed together at the end when auto-commit is off.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class WelcomeSmsProcessor extends AbstractSQLScenarioStateProcessor {

    private static Logger logger = Logger.getLogger(WelcomeSmsProcessor.class);

    private String insertStatement;
    private String selectVisitorStatement;
    private String updateVisitorStatement;
    private String insertVisitorStatement;

    /**
     * A value of 0 disables resending, so a known visitor never gets a second welcome SMS.
     */
    private long welcomeSmsResendInterval = 0;
    /**
     * Added to the current time to form the scheduled send time of the queued SMS.
     */
    private long welcomeSmsSendDelay = 0;
    private String welcomeSmsBody;

    /**
     * Properties.load(InputStream) decodes bytes as ISO-8859-1, so encoding each value back to
     * ISO-8859-1 recovers the file's bytes, which are then decoded with message.encoding (KOI8-R
     * by default). Only values are re-decoded; keys stay as loaded.
     */
    private static void recode(Properties config) throws ScenarioInitializationException {
        String configEncoding = config.getProperty("message.encoding", "KOI8-R");
        Enumeration names = config.propertyNames();
        String key;
        String value;
        String newValue;
        try {
            while (names.hasMoreElements()) {
                key = (String) names.nextElement();
                value = config.getProperty(key);
                newValue = new String(value.getBytes("ISO-8859-1"), configEncoding);
                config.setProperty(key, newValue);
            }
        } catch (UnsupportedEncodingException e) {
            throw new ScenarioInitializationException("encoding " + configEncoding + " is not supported", e);
        }
    }

    @Override
    public void init(Properties initProperties) throws ScenarioInitializationException {

        super.init(initProperties);

        String configFileName = initProperties.getProperty("config.file.name", "");
        Properties config;
        // Without a file the init properties are used as they are, and no re-decoding is applied.
        if (configFileName.length() == 0) {
            config = initProperties;
        } else {
            config = new Properties();
            // A missing resource makes getResourceAsStream return null and load fail. That failure
            // and any I/O error are wrapped in ScenarioInitializationException.
            try (InputStream is = getClass().getClassLoader().getResourceAsStream(configFileName)) {
                config.load(is);
            } catch (Exception e) {
                throw new ScenarioInitializationException("WelcomeSmsProcessor initialization failed. " +
                        "Error while loading config file \"" + configFileName + "\": " + e, e);
            }
            recode(config);
        }

        insertStatement = config.getProperty("welcome.sms.manager.insert.statement", "");
        selectVisitorStatement = config.getProperty("welcome.sms.manager.select.visitor.statement", "");
        updateVisitorStatement = config.getProperty("welcome.sms.manager.update.visitor.statement", "");
        insertVisitorStatement = config.getProperty("welcome.sms.manager.insert.visitor.statement", "");

        if (insertStatement.length() == 0) {
            throw new ScenarioInitializationException("WelcomeSmsProcessor initialization failed. Required parameter not found.");
        }
        if (selectVisitorStatement.length() == 0) {
            throw new ScenarioInitializationException("WelcomeSmsProcessor initialization failed. Required parameter not found.");
        }
        if (updateVisitorStatement.length() == 0) {
            throw new ScenarioInitializationException("WelcomeSmsProcessor initialization failed. Required parameter not found.");
        }
        if (insertVisitorStatement.length() == 0) {
            throw new ScenarioInitializationException("WelcomeSmsProcessor initialization failed. Required parameter not found.");
        }

        // The current field value, 0, is the default when the property is absent; the send delay
        // below works the same way.
        try {
            welcomeSmsResendInterval = Long.parseLong(
                    config.getProperty("welcome.sms.manager.welcome.sms.resend.inteval",
                            Long.toString(welcomeSmsResendInterval)));
        } catch (NumberFormatException e) {
            throw new ScenarioInitializationException("WelcomeSmsProcessor initialization failed. " +
                    "Bad long value: " +
                    config.getProperty("welcome.sms.manager.welcome.sms.resend.inteval"), e);
        }

        try {
            welcomeSmsSendDelay = Long.parseLong(
                    config.getProperty("welcome.sms.manager.welcome.sms.send.delay",
                            Long.toString(welcomeSmsSendDelay)));
        } catch (NumberFormatException e) {
            throw new ScenarioInitializationException("WelcomeSmsProcessor initialization failed. " +
                    "Bad long value: " +
                    config.getProperty("welcome.sms.manager.welcome.sms.send.delay"), e);
        }

        welcomeSmsBody = config.getProperty("welcome.sms.manager.welcome.sms.body", "");
        if (welcomeSmsBody.length() == 0) {
            throw new ScenarioInitializationException("WelcomeSmsProcessor initialization failed. " +
                    "Required parameter not found.");
        }

        if (logger.isInfoEnabled()) {
            logger.info("WelcomeSmsProcessor created.");
        }
    }

    /**
     * Called once per request. SQL errors are handled inside, so they never surface as
     * ProcessingException.
     */
    public void process(Session state, Message request) throws ProcessingException {

        if (logger.isDebugEnabled()) {
            logger.debug("Check for send Welcome SMS to " + state.getAbonent());
        }

        Connection con = null;
        ResultSet res = null;
        PreparedStatement stmt = null;
        try {
            con = getConnection();
            boolean needSend = false;
            stmt = con.prepareStatement(selectVisitorStatement);
            stmt.setString(1, state.getAbonent().getAddress());
            // The service address is bound as parameter 2 only when the SQL text contains "source"
            // after its first character; the update and insert below use the same test for their
            // parameter 3.
            if (selectVisitorStatement.indexOf("source") > 0) {
                stmt.setString(2, state.getAddress().getAddress());
            }
            res = stmt.executeQuery();
            if (res.next()) {
                if (welcomeSmsResendInterval > 0) {
                    // Column 2 of the select must hold the last send time. Example: sent at 10:00
                    // with an interval of 86,400,000 ms, a request must come more than a day
                    // later, at 10:00:00.001 the next day or after, to trigger a resend.
                    long sentTime = res.getTimestamp(2).getTime();
                    if (System.currentTimeMillis() > sentTime + welcomeSmsResendInterval) {
                        needSend = true;
                        stmt.close();
                        stmt = con.prepareStatement(updateVisitorStatement);
                        stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                        stmt.setString(2, state.getAbonent().getAddress());
                        if (updateVisitorStatement.indexOf("source") > 0) {
                            stmt.setString(3, state.getAddress().getAddress());
                        }
                        stmt.executeUpdate();
                    }
                }

            } else {
                // An unknown abonent has the visit recorded now and is always sent the SMS,
                // whatever the resend interval.
                needSend = true;
                stmt.close();
                stmt = con.prepareStatement(insertVisitorStatement);
                stmt.setString(1, state.getAbonent().getAddress());
                stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                if (insertVisitorStatement.indexOf("source") > 0) {
                    stmt.setString(3, state.getAddress().getAddress());
                }
                stmt.executeUpdate();
            }
            res.close();

            if (needSend) {
                stmt.close();
                // Queued SMS parameters are the abonent, service address, connection name,
                // scheduled time and body. The row is only queued here; nothing is sent.
                stmt = con.prepareStatement(insertStatement);
                stmt.setString(1, state.getAbonent().getAddress());
                stmt.setString(2, state.getAddress().getAddress());
                stmt.setString(3, state.getConnectionName());
                stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis() + welcomeSmsSendDelay));
                stmt.setString(5, welcomeSmsBody);
                stmt.executeUpdate();
                if (logger.isDebugEnabled()) {
                    logger.debug("Welcome SMS will be send to " + state.getAbonent());
                }
            }
            // The visitor change and the queued SMS are committed together, so when auto-commit is
            // off neither is kept without the other.
            if (!con.getAutoCommit()) {
                con.commit();
            }
        } catch (SQLException e) {
            // SQL errors are logged and not rethrown, so processing continues without the welcome
            // SMS. A visitor row written before the error is rolled back with it.
            logger.error("Exception occured in checkWelcomeSms(" + state.getAbonent() + ", " + state.getConnectionName() + "):", e);
            try {
                if (con != null && !con.getAutoCommit()) {
                    con.rollback();
                }
            } catch (SQLException ex) {
                logger.error("Error at rollback Connection: " + ex, ex);
            }
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException e) {
                    logger.error("Error at close ResultSet: " + e, e);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error("Error at close Statement: " + e, e);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    logger.error("Error at close Connection: " + e, e);
                }
            }
        }
    }

}
