/*
 * Handles an incoming command by looking it up among configured subscription types and, on a
 * match, writing the abonent's subscription for the service address to the database. init reads
 * three SQL statements, the numbered subscription types and the reply texts. execute runs the
 * select first and uses its result to choose between the update and the insert, which share one
 * parameter order: end timestamp, clicks, abonent address, service address. After a successful
 * write it commits when auto-commit is off and returns the reply message, plus a SubmitSM built
 * from a template when one is configured. Unknown commands either jump to a configured page or
 * produce no response.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.SubmitSM;
import mobi.torvarix.smpp.api.types.Tag;
import mobi.torvarix.smpp.api.types.torvarix.Charging;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.Jump;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;
import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;

/**
 * Самостоятельно заботится о коммите
 */
public class SubscribeExecutor extends AbstractSQLExecutor {

    private static Logger logger = Logger.getLogger(SubscribeExecutor.class);

    private String selectSubscribeStatement;
    private String insertSubscribeStatement;
    private String updateSubscribeStatement;
    /**
     * Maps each configured subscribe.type.N.name to its duration in milliseconds and click count;
     * execute looks commands up here by exact text, so a later type with the same name replaces an
     * earlier one.
     */
    private Map subscribeTypes = new HashMap(1);
    private String message;
    private String sms;
    private String smsContentType;
    private String incorrectInputJump;
    /**
     * Attached to the outgoing SMS as the charging TLV only when non-null.
     */
    private Charging chargeType = null;

    /**
     * Must complete before execute. A missing statement or message text, or a non-numeric time or
     * clicks value, aborts initialization with ScenarioInitializationException.
     */
    public void init(Properties config) throws ScenarioInitializationException {

        selectSubscribeStatement = config.getProperty("statement.select.subscribe", "");
        if (selectSubscribeStatement.length() == 0) {
            throw new ScenarioInitializationException("Property \"statement.select.subscribe\" is missed!");
        }

        insertSubscribeStatement = config.getProperty("statement.insert.subscribe", "");
        if (insertSubscribeStatement.length() == 0) {
            throw new ScenarioInitializationException("Property \"statement.insert.subscribe\" is missed!");
        }

        updateSubscribeStatement = config.getProperty("statement.update.subscribe", "");
        if (updateSubscribeStatement.length() == 0) {
            throw new ScenarioInitializationException("Property \"statement.update.subscribe\" is missed!");
        }

        // Types are read from n = 1 upward and the loop stops at the first missing name, so with
        // types 1, 2 and 4 defined, type 4 is never loaded. A missing time or clicks value
        // defaults to 0.
        int n = 1;
        String name;
        while ((name = config.getProperty("subscribe.type." + n + ".name")) != null) {
            long time;
            try {
                time = Long.parseLong(config.getProperty("subscribe.type." + n + ".time", "0"));
            } catch (NumberFormatException e) {
                throw new ScenarioInitializationException("Illegal \"subscribe.type." + n + ".time\" property value: " + config.getProperty("subscribe.type." + n + ".time"), e);
            }
            int clicks;
            try {
                clicks = Integer.parseInt(config.getProperty("subscribe.type." + n + ".clicks", "0"));
            } catch (NumberFormatException e) {
                throw new ScenarioInitializationException("Illegal \"subscribe.type." + n + ".clicks\" property value: " + config.getProperty("subscribe.type." + n + ".clicks"), e);
            }
            subscribeTypes.put(name, new SubscribeType(time, clicks));
            n++;
        }

        message = config.getProperty("message.text", "");
        if (message.length() == 0) {
            throw new ScenarioInitializationException("Property \"message.text\" is missed!");
        }

        // sms, smsContentType and incorrectInputJump are optional; a null value turns off the
        // matching step in execute.
        sms = config.getProperty("sms.text");
        smsContentType = config.getProperty("sms.content.type");

        incorrectInputJump = config.getProperty("incorrect.input.jump");

        // The property is read as an int, with -1 when it is absent, and converted through
        // Charging.valueOf.
        chargeType = Charging.valueOf(PropertyUtils.getIntProperty(config, "sms.message.charging.type", -1 ));
        if (logger.isDebugEnabled() ) logger.debug("Uncorrect charge.type. Set to:" + chargeType);
    }

    public ExecutorResponse execute(Session state, Message request) throws ExecutingException {

        String command = request.getMessage();

        // The whole message text is the key with no trimming or case folding, so " 30d" does not
        // match a type named "30d".
        SubscribeType subscribe = (SubscribeType) subscribeTypes.get(command);
        if (subscribe == null) {
            if (incorrectInputJump != null) {
                return new ExecutorResponse(new Jump(incorrectInputJump, ""));
            }
            // With no jump page configured, unrecognised input gets no response.
            return null;
        }

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet res = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Subscribe abonent " + state.getAbonent() + " to service " + state.getAddress() + " for " + subscribe.time + " ms " + subscribe.clicks + " clicks");
        }
        try {
            con = getConnection();
            stmt = con.prepareStatement(selectSubscribeStatement);
            stmt.setString(1, state.getAbonent().getAddress());
            stmt.setString(2, state.getAddress().getAddress());

            res = stmt.executeQuery();
            // An existing row for this abonent and service address selects the update, otherwise
            // the insert. The select takes the abonent as its first parameter and the service
            // address as its second.
            if (res.next()) {
                res.close();
                stmt.close();
                stmt = con.prepareStatement(updateSubscribeStatement);
            } else {
                res.close();
                stmt.close();
                stmt = con.prepareStatement(insertSubscribeStatement);
            }

            // Example: a time of 2,592,000,000 ms (30 days) puts the end 30 days after now.
            Date subscribeBegin = new Date(System.currentTimeMillis());
            Date subscribeEnd = new Date(subscribeBegin.getTime() + subscribe.time);

            // A time of 0 or less stores a NULL end timestamp instead of one at or before now.
            if (subscribe.time > 0) {
                stmt.setTimestamp(1, new Timestamp(subscribeEnd.getTime()));
            } else {
                stmt.setNull(1, Types.TIMESTAMP);
            }

            stmt.setInt(2, subscribe.clicks);
            stmt.setString(3, state.getAbonent().getAddress());
            stmt.setString(4, state.getAddress().getAddress());
            // Zero affected rows falls through to the warning and a null response.
            if (stmt.executeUpdate() > 0) {
                // Under auto-commit the statement is already committed; otherwise this is the only
                // commit the executor issues.
                if (!con.getAutoCommit()) {
                    con.commit();
                }
                Message msg = request.getAnswer(message);
                if (sms != null) {
                    // Template placeholders: {0} is whole days, truncated (2,592,000,000 ms gives
                    // 30), {1} is the begin date, {2} the end date and {3} the clicks.
                    // MessageFormat quoting rules apply, so a literal apostrophe must be written
                    // twice.
                    String smsText = MessageFormat.format(sms,
                            new Object[]{new Long(subscribe.time / (24L * 3600 * 1000)), subscribeBegin, subscribeEnd, new Integer(subscribe.clicks)});
                    Message smsMsg = new SubmitSM();
                    smsMsg.setMessage(smsText);
                    if (smsContentType != null) {
                        smsMsg.setStringTLV(Tag.torvarix_message_content_type, smsContentType);
                    }
                    if (chargeType != null) {
                        smsMsg.setByteTLV(Tag.torvarix_charging, chargeType);
                    }
                    // Both the reply and the SMS are returned; without sms text only the reply is
                    // returned, below.
                    return new ExecutorResponse(false, msg, smsMsg);
                }
                return new ExecutorResponse(false, new Message[] {msg});
            } else {
                logger.warn("No rows updated!");
            }
        } catch (SQLException e) {
            // SQL errors are only logged; control passes through the finally block and execute
            // returns null.
            logger.error(e);
        } finally {
            // Each resource is closed in its own try, so a failure closing one does not skip the
            // others.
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
        return null;
    }

    /**
     * Holds one configured type: its duration in milliseconds (0 means no end timestamp) and its
     * number of clicks.
     */
    private static class SubscribeType {

        long time;
        int clicks;

        public SubscribeType(long time, int clicks) {
            this.time = time;
            this.clicks = clicks;
        }
    }
}
