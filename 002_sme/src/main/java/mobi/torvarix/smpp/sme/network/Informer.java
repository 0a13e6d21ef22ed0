/*
 * Broadcasts database-stored texts by SMS, one recipient per call of execute. On the first call
 * for a text it reads one message row and the full recipient list through the connection pool
 * named in the config. Each later call then queues a SubmitSM for the next recipient in that list.
 * When the list runs out it deletes the message row and records when the dispatch started and
 * ended. init must succeed first, since it loads the pool name, the three SQL statements and the
 * source address; the recipient query is read from the same config resource on every fetch.
 */
package mobi.torvarix.smpp.sme.network;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Properties;

import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.SubmitSM;
import mobi.torvarix.smpp.api.pdu.data.InvalidAddressFormatException;
import mobi.torvarix.smpp.api.processing.IncomingQueue;
import mobi.torvarix.smpp.api.types.EsmMessagingMode;
import mobi.torvarix.smpp.sme.InitializationException;
import mobi.torvarix.smpp.sme.OutgoingQueue;
import mobi.torvarix.smpp.sme.ReiterationTask;
import mobi.torvarix.smpp.sme.ReiterationTaskException;
import mobi.torvarix.sql.pool.ConnectionPool;

import org.apache.log4j.Logger;

public class Informer implements ReiterationTask {


	// pattern: yyyyMMddHHmm
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");

	
	static Logger logger = Logger.getLogger(Informer.class);
	
	/**
	 * Defaults until init runs: init raises a period below one minute to 60000 and resets a send
	 * interval outside 0..1000 to 200.
	 */
	private long reiterationInterval = 60000;
	private long sendInterval = 200;
	/**
	 * Stays true unless the config gives 0, no or false; only then are messages sent without the
	 * Forward messaging mode.
	 */
	private boolean transactionalMode = true;
	/**
	 * Set only after a successful load, so getAbonents can reopen the same resource.
	 */
	private String configFile = null;
	private String poolName = null;
	private String delMessage = null;
	private String selectMessage = null;
	private String registerDispatch = null;
	
	/**
	 * The current message, its remaining recipients and the start time of its dispatch persist
	 * across execute calls; a null message means no dispatch is in progress.
	 */
	private String sourceAddress = null;
	private InformMessage message = null;
	private java.util.List abonents = null;
	private long start = 0;
	
 	public void init(String configFile) throws InitializationException {
 		
 		Properties config = null;
 		try (InputStream in = getClass().getClassLoader().getResourceAsStream(configFile)) {
			config = new Properties();
			// On an IOException, a missing resource too, only the error is logged. The empty
			// Properties then fall through, so the first required key throws InitializationException.
			if (in == null) throw new FileNotFoundException(configFile);
			config.load(in);
			this.configFile = configFile;
		} catch (IOException e) {
			logger.error("Could not load configuration from " + configFile, e);
		}
		
		// Example: 30000 is raised to 60000, while 90000 is kept.
		reiterationInterval = Long.parseLong(config.getProperty("reiteration.interval", "60000"));
		if (reiterationInterval < 60000) reiterationInterval = 60000;

		// Example: 1500 or -5 become 200, while 0 and 1000 are kept.
		sendInterval = Long.parseLong(config.getProperty("send.interval", "200"));
		if (sendInterval < 0 || sendInterval > 1000) sendInterval = 200;

		sourceAddress = config.getProperty("source.address", "");
    	if (sourceAddress.length() == 0) 
    		throw new InitializationException("\"source.address\" not specified.");

    	// Only 0, 1, yes, no, true and false are recognised, after trimming and ignoring case for
    	// the words; a missing or other value, such as off, keeps transactional mode on.
    	if (config.getProperty("transactional.mode") == null) {
    		if(logger.isInfoEnabled())
    			logger.info("\"transactional.mode\" not specified. Use transactional send by defaul.");
    	} else if (config.getProperty("transactional.mode").trim().equals("0") 
    			|| config.getProperty("transactional.mode").trim().toLowerCase().equals("no")
    			|| config.getProperty("transactional.mode").trim().toLowerCase().equals("false")) {
    		transactionalMode = false;
    		if(logger.isInfoEnabled())
    			logger.info("Send mode is non transactional.");
    	} else if (config.getProperty("transactional.mode").trim().equals("1") 
    			|| config.getProperty("transactional.mode").trim().toLowerCase().equals("yes")
    			|| config.getProperty("transactional.mode").trim().toLowerCase().equals("true")) {
    		if(logger.isInfoEnabled())
    			logger.info("Send mode is transactional.");
    	} else {
    		if(logger.isInfoEnabled())
    			logger.info("\"transactional.mode\" value is invalid: " 
    					+ config.getProperty("transactional.mode") + ". Use transactional send by defaul.");
    	}
    	
    	poolName = config.getProperty("connection.pool.name", "");
    	if (poolName.length() == 0) throw new InitializationException("\"connection.pool.name\" not specified.");

    	// A connection is taken and closed again at once, only to check that the pool can supply
    	// one; failure aborts init.
    	Connection connection = null;
    	try {
    		connection = ConnectionPool.getConnection(poolName);
    	} catch (SQLException e) {
    		throw new InitializationException("Could not get connection from pool " + poolName, e);
    	} finally {
    		closeTransaction(connection, null, null);
    	}
    	
    	// Each SQL statement is required; an empty value throws and leaves the later settings
    	// unset.
    	delMessage = config.getProperty("sql.delete.message", "");
    	if (delMessage.length() == 0) throw new InitializationException("\"sql.delete.message\" not specified.");
    	
    	selectMessage = config.getProperty("sql.select.message", "");
    	if (selectMessage.length() == 0) throw new InitializationException("\"sql.select.message\" not specified.");		

    	registerDispatch = config.getProperty("sql.register.dispatch", "");
    	if (registerDispatch.length() == 0) throw new InitializationException("\"sql.register.dispatch\" not specified.");		
    	
    	if (logger.isInfoEnabled()) logger.info(getName() + " initialized.");
	}
 
	public String getName() {
		return "Informer";
	}

	public long getReiterationPeriod() {
		return reiterationInterval;
	}

	public long getSendInterval() {
		return sendInterval;
	}

	public void clearResources() {
		// nothing
	}

	/**
	 * State carries over between calls in message and abonents. Returns true after queueing one
	 * message; returns false when there is no message, its abonents could not be read, or the
	 * dispatch has just finished.
	 */
	public boolean execute(IncomingQueue inQueue, OutgoingQueue outQueue) throws ReiterationTaskException {

		// A new dispatch starts only when none is in progress.
		if (message == null) {
			
			message = getInformMessage();
			if (message == null) return false;
			
			if (logger.isDebugEnabled()) 
				logger.debug("Processing inform message from #" + sourceAddress + ". Message: " + message.getMsgEngString());
	
			start = System.currentTimeMillis();
			// getAbonents returns null on any error: the message is then kept and read again next
			// round. An empty list goes straight to the completion branch, which deletes the message
			// without sending it.
			abonents = getAbonents();
			if (abonents == null) {
				message = null;
				return false;
			}
			
		}

		// Есть абоненты
		if (abonents != null && !abonents.isEmpty()) {
			
			// The recipient is removed before sending, so if the address is invalid or the send
			// throws, the next call goes on with the following recipient and this one is skipped.
			AbonentInfo abonent = (AbonentInfo) abonents.remove(0);
			if (logger.isDebugEnabled()) 
				logger.debug("Processing inform message from #" + sourceAddress + " to #" 
						+ abonent.getPhone() + ". Message: " + message.getMsgEngString());
			
			Message msg = new SubmitSM();
			try {
				msg.setSourceAddress(sourceAddress);
				msg.setDestinationAddress(abonent.getPhone());
			} catch (InvalidAddressFormatException e) {
				throw new ReiterationTaskException(e);
			}
			
	    	// Language 1 prefers the Russian text and falls back to English; any other value
	    	// prefers English and falls back to Russian.
	    	switch (abonent.getLanguage()) {
	    	case 1:
	    		if (message.getMsgRus() != null) {
	    			msg.setMessage(message.getMsgRusString());
	    		} else {
	    			msg.setMessage(message.getMsgEngString());
	    		}
	    		break;
	    	default:
	    		// EN by default
	    		if (message.getMsgEng() != null) {
	    			msg.setMessage(message.getMsgEngString());
	    		} else {
	    			msg.setMessage(message.getMsgRusString());
	    		}
	    		break;
	    	}
	    	
	    	// In transactional mode the SubmitSM carries the Forward messaging mode; otherwise no
	    	// mode is set here.
	    	if (transactionalMode) msg.setEsmMessagingMode(EsmMessagingMode.Forward);
	    	
	    	try {
	    		outQueue.send(msg);
	    	} catch (SmppException e) {
	    		throw new ReiterationTaskException(e);
	    	}
			
			return true;
		
		}

		// Рассылка завершена
		deleteInformMessage(message.getId());
		// State is reset only after the delete succeeds: if deleteInformMessage throws, message
		// stays set with an empty list, so the next call tries the delete again.
		message = null;
		abonents = null;
		
		// The start time is when the message was first read, so the recorded span covers fetching
		// the recipients and all the sends.
		registerDispatchTime(start, System.currentTimeMillis());
		
		return false;
	}

	/**
	 * Binds the id to the first parameter of the configured delete statement and commits only when
	 * the connection is not in auto-commit mode. A failure is logged and rethrown, so execute
	 * keeps the message.
	 */
	private void deleteInformMessage(long id) throws ReiterationTaskException {
		
    	Connection connection = null;
    	PreparedStatement stmt = null;
    	try {
	    	connection = ConnectionPool.getConnection(poolName);
    		stmt = connection.prepareStatement(delMessage);
    		stmt.setLong(1, id);
    		stmt.executeUpdate();
    		if (!connection.getAutoCommit()) connection.commit();
    	} catch (SQLException e) {
    		logger.fatal("Could not delete inform message #" + id, e);
    		throw new ReiterationTaskException("Could not delete inform message #" + id, e);
    	} finally {
    		closeTransaction(connection, stmt, null);
    	}
		
	}
	
	/**
	 * Only the first row of the select is used: column 1 is the id, 2 the charset name, and 3 and
	 * 4 the English and Russian blobs, either of which may be null. Any exception, including an
	 * unknown charset raised by the InformMessage constructor, yields null, so execute returns
	 * false and the same row is read again next round.
	 */
	private InformMessage getInformMessage() {
		
		InformMessage result = null;
		
    	Connection connection = null;
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try {
    		connection = ConnectionPool.getConnection(poolName);
    		stmt = connection.prepareStatement(selectMessage);
    		rs = stmt.executeQuery();
    		if (rs.next()) {
    			int id = rs.getInt(1);
    			String charsetName = rs.getString(2);
    			Blob msgEng = rs.getBlob(3);
    			Blob msgRus = rs.getBlob(4);
    			result = new InformMessage(id, 
    					charsetName, 
    					(msgEng == null) ? null : getContent(msgEng.getBinaryStream(), true), 
    					(msgRus == null) ? null : getContent(msgRus.getBinaryStream(), true));
    		}
    	} catch (Exception e) {
    		logger.error("Could not get inform message.", e);
    		result = null;
    	} finally {
    		closeTransaction(connection, stmt, rs);
    	}
    	
    	return result;
	
	}
	
	/**
	 * Reloads the config resource on every call to read sql.select.phones, then takes column 1 as
	 * the phone and column 2 as the language. A failed language read is only logged and the
	 * recipient is still added; any other failure returns null rather than a partial list, and an
	 * empty result gives an empty list.
	 */
	private java.util.List getAbonents() {
		
		java.util.List result = new LinkedList();
		
    	Connection connection = null;
    	PreparedStatement getPhones = null;
    	ResultSet rs = null;
    	try (InputStream in = getClass().getClassLoader().getResourceAsStream(configFile)) {
    		Properties config = new Properties();
    		config.load(in);
	    	connection = ConnectionPool.getConnection(poolName);
	    	getPhones = connection.prepareStatement(config.getProperty("sql.select.phones"));
	    	rs = getPhones.executeQuery();
	    	while (rs.next()) {
	    		AbonentInfo abonentInfo = new AbonentInfo(rs.getString(1));
	    		try {
					abonentInfo.setLanguage(rs.getInt(2));
				} catch (SQLException e) {
					logger.warn("Could not read abonent #" + abonentInfo.getPhone() + " language.", e);
				} 
	    		result.add(abonentInfo);
	    	}
    	} catch (Exception e) {
    		logger.error("Could not get abonents list.", e);
    		result = null;
    	} finally {
    		closeTransaction(connection, getPhones, rs);
    	}
    	
    	return result;
		
	}

	/**
	 * Times are stored as year-to-minute digit numbers, so a dispatch that starts and ends within
	 * one minute records equal values. Errors are only logged, because the message row is already
	 * deleted.
	 */
	private void registerDispatchTime(long start, long stop) {
		
    	Connection connection = null;
    	PreparedStatement stmt = null;
    	try {
	    	connection = ConnectionPool.getConnection(poolName);
    		stmt = connection.prepareStatement(registerDispatch);
    		stmt.setLong(1, Long.parseLong(sdf.format(new java.util.Date(start))));
    		stmt.setLong(2, Long.parseLong(sdf.format(new java.util.Date(stop))));
    		stmt.executeUpdate();
    		if (!connection.getAutoCommit()) connection.commit();
    	} catch (SQLException e) {
    		logger.warn("Could not register dispatching.", e);
    	} finally {
    		closeTransaction(connection, stmt, null);
    	}
		
	}
	
    /**
     * Copies the stream in 256-byte chunks; an empty stream gives an empty array and a null stream
     * gives null. The input is closed only when close is true.
     */
    private static byte[] getContent(InputStream in, boolean close) throws IOException {

        if (in == null) return null;

        ByteArrayOutputStream result = null;
        try {

            result = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int read;
            while ((read = in.read(buf)) != -1) result.write(buf, 0, read);

            return (result.size() == 0) ? new byte[0] : result.toByteArray();

        } finally {

            if (result != null) try {
                result.close();
            } catch (IOException e) {
                logger.warn("Could not close ByteArrayOutputStream.", e);
            }

            if (close) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("Could not close InputStream.", e);
                }
            }            

        }

    }

    /**
     * Closes the result set, the statement and the connection in that order and skips nulls; each
     * failure is logged on its own, so the later resources are still closed.
     */
    private static void closeTransaction(Connection connection, PreparedStatement stmt, ResultSet rs) {

        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.warn("Could not close ResultSet.", e);
            }
        }

        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                logger.warn("Could not close PreparedStatement.", e);
            }
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Could not close Connection.", e);
            }            
        }

    }

    
}
