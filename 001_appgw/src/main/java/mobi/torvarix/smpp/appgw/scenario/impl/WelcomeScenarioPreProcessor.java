/*
 * Decides, before a scenario runs, whether an abonent is a first-time visitor and, if so, sends
 * them to a configured welcome page. init reads the welcome page id, two SQL statements and two
 * flags. When check.message.string is true, process skips non-blank messages. Otherwise it runs
 * the check query, inserts a visitor row if none is found, commits, and sets the session page when
 * the scenario has that page. store.service.address adds the service address as a parameter to
 * both statements, so their placeholders must match that setting. It always returns null; its
 * effects are the database row and the session page.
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

public class WelcomeScenarioPreProcessor extends AbstractSQLScenarioPreProcessor {

    private static Logger logger = Logger.getLogger(WelcomeScenarioPreProcessor.class);

    private String welcomePage;
    private String checkAbonent = null;
    private String insertAbonent = null;

    /**
     * Defaults to true, so only empty or blank messages trigger the visitor check.
     */
    private boolean checkMessageString = true;
    /**
     * When true, the service address is bound as an extra parameter: number 2 of the select and
     * number 3 of the insert.
     */
    private boolean storeServiceAddress = false;

    @Override
    public void init(Properties initProperties) throws ScenarioInitializationException {
        super.init(initProperties);

        welcomePage = initProperties.getProperty("welcome.page");
        if (welcomePage == null) {
            throw new ScenarioInitializationException("Mandatory init parameter \"welcome.page\" not specified.");
        }

        checkAbonent = initProperties.getProperty("sql.check.abonent");
        if (checkAbonent == null) {
            throw new ScenarioInitializationException("Mandatory init parameter \"sql.check.abonent\" not specified.");
        }

        insertAbonent = initProperties.getProperty("sql.insert.abonent");
        if (insertAbonent == null) {
            throw new ScenarioInitializationException("Mandatory init parameter \"sql.insert.abonent\" not specified.");
        }

        // Boolean.valueOf yields true only for "true", ignoring case; any other value gives false.
        checkMessageString = Boolean.valueOf(initProperties.getProperty("check.message.string", "true"));
        storeServiceAddress = Boolean.valueOf(initProperties.getProperty("store.service.address", "false"));
    }

    @Override
    public ScenarioPreProcessorResponse process(Session state, Message request) throws ScenarioPreProcessingException {
        // A null message counts as empty, so the check runs.
        if (checkMessageString && request.getMessage() != null && request.getMessage().trim().length() > 0) {
            return null;
        }
        Connection con = null;
        PreparedStatement selectStmt = null;
        PreparedStatement insertStmt = null;
        ResultSet rs = null;
        boolean visited = false;
        try {
            con = getConnection();
            selectStmt = con.prepareStatement(checkAbonent);
            selectStmt.setString(1, state.getAbonent().getAddress());
            if (storeServiceAddress) {
                selectStmt.setString(2, state.getAddress().getAddress());
            }
            rs = selectStmt.executeQuery();
            // Any returned row marks the abonent as visited; no column values are read.
            if (rs.next()) {
                visited = true;
                if (logger.isDebugEnabled()) {
                    logger.debug("Abonent " + state.getAbonent() + " was found in visitors of " + state.getAddress() + '.');
                }
            } else {
                insertStmt = con.prepareStatement(insertAbonent);
                insertStmt.setString(1, state.getAbonent().getAddress());
                // Insert parameters are the abonent, the current time and, only when
                // storeServiceAddress is set, the service address.
                insertStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                if (storeServiceAddress) {
                    insertStmt.setString(3, state.getAddress().getAddress());
                }
                insertStmt.executeUpdate();
                if (!con.getAutoCommit()) {
                    con.commit();
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Abonent " + state.getAbonent() + " added to visitors of " + state.getAddress() + '.');
                }
            }
            // The page is switched only if the scenario defines it; otherwise the session page is
            // left as it is. This step follows the commit, so it is skipped when the insert fails.
            if (!visited) {
                if (state.getScenario().getPageById(welcomePage) != null) {
                    state.setPage(welcomePage);
                }
            }
        } catch (SQLException e) {
            // On error the visitor is not recorded, the page is left unchanged and any uncommitted
            // insert is rolled back.
            logger.error("Could not check visitor.", e);
            if (con != null) {
                try {
                    if (!con.getAutoCommit()) {
                        con.rollback();
                    }
                } catch (SQLException ex) {
                    logger.warn("Could not rollback transaction.", ex);
                }
            }
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    logger.warn("Could not close result set.", ex);
                }
            }
            if (selectStmt != null) {
                try {
                    selectStmt.close();
                } catch (SQLException ex) {
                    logger.warn("Could not close statement.", ex);
                }
            }
            // insertStmt is null when the abonent was already found, so it is closed only after an
            // insert was prepared.
            if (insertStmt != null) {
                try {
                    insertStmt.close();
                } catch (SQLException ex) {
                    logger.warn("Could not close statement.", ex);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    logger.warn("Could not close connection.", ex);
                }
            }
        }
        return null;
    }
}
