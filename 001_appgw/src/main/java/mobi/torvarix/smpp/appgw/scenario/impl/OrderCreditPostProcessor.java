/*
 * Runs one configured SQL update for the subscriber of the current session each time the state is
 * processed, binding the subscriber address as the statement's parameter.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class OrderCreditPostProcessor extends AbstractSQLScenarioStateProcessor {

    private static Logger logger = Logger.getLogger(OrderCreditPostProcessor.class);

    private String decrementOrdersCredit;

    @Override
    public void init(Properties config) throws ScenarioInitializationException {

        // Both a missing and an empty property are rejected, since the default is "".
        decrementOrdersCredit = config.getProperty("statement.decrement.orders.credit", "");
        if (decrementOrdersCredit.length()==0)
            throw new ScenarioInitializationException("Property \"statement.decrement.orders.credit\" is missed!");
    }

    public void process(Session data, Message request) throws ProcessingException {

        Connection con = null;
        PreparedStatement stmt = null;
        try{
            con = getConnection();
            stmt = con.prepareStatement(decrementOrdersCredit);
            // Only parameter 1 is bound.
            stmt.setString(1, data.getAbonent().getAddress());
            stmt.executeUpdate();
            // An explicit commit is needed only when the connection is not in auto-commit mode.
            if(!con.getAutoCommit())
                con.commit();
        }catch(SQLException e){
            logger.error("Could not update table 'subscribes': statement="+decrementOrdersCredit+"; abonent="+data.getAbonent()+", service="+data.getAddress());
            return;
        }finally{
            // The statement is closed before the connection. A failure while closing one is logged
            // and does not stop the other from closing.
            if(stmt!=null){
                try{stmt.close();
                }catch(SQLException e){
                    logger.error("Error at close Statement: "+e,e);
                }
            }
            if(con!=null){
                // The rollback before close discards anything left uncommitted. After a commit
                // there is nothing to undo, and with auto-commit on nothing is left.
                try{if(!con.getAutoCommit())
                        con.rollback();
                    con.close();
                }catch(SQLException e){
                    logger.error("Error at close Connection: "+e,e);
                }
            }
        }
    }
}
