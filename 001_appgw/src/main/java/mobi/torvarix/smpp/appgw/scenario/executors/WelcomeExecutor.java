/*
 * Decides from a table row keyed by the subscriber address whether the subscriber has been
 * welcomed recently, using configurable SQL on the "default" connection pool. On a first visit, or
 * once the resend interval has passed, it writes the current time and returns two SubmitSM
 * messages: an acknowledgement (or the page text in passthru mode) followed by the help text.
 * Otherwise it returns only the page text. init must run before execute, since it fills in every
 * message and SQL statement.
 */
package mobi.torvarix.smpp.appgw.scenario.executors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.SubmitSM;
import mobi.torvarix.smpp.appgw.InitializationException;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.Executor;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.ScenarioError;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;
import mobi.torvarix.sql.pool.ConnectionPool;

import org.apache.log4j.Logger;

public class WelcomeExecutor implements Executor {

    private static Logger logger = Logger.getLogger(WelcomeExecutor.class);

    String pageMessage;
    String helpSentMessage;
    String helpMessage;
    /**
     * When true, the page message replaces the helpsent acknowledgement, and the helpsent
     * parameter is not required.
     */
    boolean passThru = false;

    /**
     * Milliseconds, compared against Timestamp.getTime(); zero or less means a stored row always
     * counts as a recent visit.
     */
    private long helpResendInterval;

    String selectStatement;
    String updateStatement;
    String insertStatement;

    @Override
    public void init(Properties initProperties) throws ScenarioInitializationException {
        pageMessage = initProperties.getProperty("message");
        if (pageMessage == null) {
            throw new ScenarioInitializationException("message parameter not specified");
        }
        helpMessage = initProperties.getProperty("help");
        if (helpMessage == null) {
            throw new ScenarioInitializationException("help parameter not specified");
        }

        String passThruValue = initProperties.getProperty("passthru");
        if (passThruValue != null && (passThruValue.equals("yes") || passThruValue.equals("true"))) {
            passThru = true;
        } else {
            helpSentMessage = initProperties.getProperty("helpsent");
            if (helpSentMessage == null) {
                throw new ScenarioInitializationException("helpsent parameter not specified");
            }
        }
        try {
            // The property key is read with this exact spelling; the default is the field's
            // current value, which is 0 on the first init.
            helpResendInterval = Long.parseLong(initProperties.getProperty("help.resend.inteval", Long.toString(helpResendInterval)));
        } catch (NumberFormatException e) {
            throw new InitializationException("WelcomeSmsManager initialization failed. Bad long value: " + initProperties.getProperty("help.resend.inteval"), e);
        }

        // Overriding SQL must keep these parameter orders: select takes the address and returns
        // the timestamp as its second column, update takes the timestamp and then the address, and
        // insert takes the address and then the timestamp.
        selectStatement = initProperties.getProperty("select.statement", "select abonent,tm from visitors where abonent=?");
        updateStatement = initProperties.getProperty("update.statement", "update visitors set tm=? where abonent=?");
        insertStatement = initProperties.getProperty("insert.statement", "insert into visitors (abonent,tm) values (?,?)");
    }

    @Override
    public ExecutorResponse execute(Session state, Message request) throws ExecutingException {
        Connection con = null;
        PreparedStatement selectStmt = null;
        PreparedStatement updateStmt = null;
        ResultSet rs = null;

        boolean visited = false;
        try {
            con = ConnectionPool.getConnection("default");
            selectStmt = con.prepareStatement(selectStatement);
            selectStmt.setString(1, state.getAbonent().getAddress());
            rs = selectStmt.executeQuery();
            // Example: if the stored time is 1,000,000 and the interval is 60,000, a call at
            // 1,060,001 updates the row and resends help, while a call at 1,050,000 counts as
            // visited.
            if (rs.next()) {
                if (helpResendInterval > 0) {
                    final long tm = rs.getTimestamp(2).getTime();
                    if (System.currentTimeMillis() > (tm + helpResendInterval)) {
                        updateStmt = con.prepareStatement(updateStatement);
                        updateStmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                        updateStmt.setString(2, state.getAbonent().getAddress());
                        updateStmt.executeUpdate();
                        // Commits explicitly after each write, and rolls back in the catch block
                        // if any SQL step fails.
                        con.commit();
                    } else {
                        visited = true;
                    }
                } else {
                    visited = true;
                }
            } else {
                // updateStmt holds either the update or the insert statement, so the finally block
                // closes whichever one was prepared.
                updateStmt = con.prepareStatement(insertStatement);
                updateStmt.setString(1, state.getAbonent().getAddress());
                updateStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                updateStmt.executeUpdate();
                con.commit();
            }
        } catch (SQLException e) {
            if (con != null) {
                try {
                    con.rollback();
                } catch (SQLException ex) {
                    logger.warn("Couldn't rollback connection");
                }
            }
            throw new ExecutingException(ScenarioError.SQL_EXCEPTION, "SQLException occured", e);
        } finally {
            // Each resource is closed in its own try block, so a failed close is only logged and
            // does not stop the rest from closing.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    logger.warn("Couldn't close result set");
                }
            }
            if (selectStmt != null) {
                try {
                    selectStmt.close();
                } catch (SQLException ex) {
                    logger.warn("Couldn't close statement");
                }
            }
            if (updateStmt != null) {
                try {
                    updateStmt.close();
                } catch (SQLException ex) {
                    logger.warn("Couldn't close statement");
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    logger.warn("Couldn't close connection");
                }
            }
        }

        if (visited) {
            // The first constructor argument is false here and !passThru below, so it is true only
            // when help is sent without passthru.
            return new ExecutorResponse( false, new String[]{pageMessage} );
        }
        Message resp = new SubmitSM();
        Message helpResp = new SubmitSM();
        // The help text is always the second message, after the acknowledgement or, in passthru
        // mode, the page text.
        resp.setMessage(passThru ? pageMessage : helpSentMessage);
        helpResp.setMessage(helpMessage);
        return new ExecutorResponse(!passThru, resp, helpResp);
    }
}
