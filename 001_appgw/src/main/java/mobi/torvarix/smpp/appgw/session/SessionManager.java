/*
 * Keeps one Session per source and destination address pair in a synchronized map, creating,
 * reusing or replacing it as requests arrive and expiring it through a watchdog.
 * getSession(Message) is the entry point. It returns the stored session, or hands a request that
 * opens a new dialog to addSession, which applies the existent-session strategy or creates a
 * session after checking the destination's scenario and the capacity limit. Every create or touch
 * rewatches the session with its lastUsed time. The watchdog later calls checkAndExpire, which
 * drops only a session unused since that time. init must run before any other call.
 */
package mobi.torvarix.smpp.appgw.session;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.Tag;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.appgw.scenario.Scenario;
import mobi.torvarix.smpp.appgw.scenario.ScenariosManager;
import mobi.torvarix.utils.PropertyUtils;
import mobi.torvarix.utils.WatchDog;

import org.apache.log4j.Logger;

public class SessionManager implements ISessionManager
{
	private static Logger logger = Logger.getLogger(SessionManager.class);

	protected String name;


	/**
	 * A request text containing this word forces a fresh session in getSession, which then cuts
	 * the word out of the message.
	 */
	protected static final String renewSessionDirective = "RENEWSESSION";

	
	/**
	 * Keyed by Session.createKey of source and destination. Every read and write takes the map's
	 * own monitor, which is the lock for this class and its subclass.
	 */
	protected Map<String, Session> sessions
		= new HashMap<String, Session>(500);


	/**
	 * These field defaults are overwritten by init, whose config defaults are 500 sessions and two
	 * minutes.
	 */
	protected int maxSessionsQuantity = 10;
	protected long sessionTimeOut = 120 * 1000;
	protected ScenariosManager scenariosManager = null;
	protected AddBannerSmsManager addBannerSmsManager = null;
	protected WelcomeSmsManager welcomeSmsManager;
	/**
	 * Decides whether a new dialog on an existing key recreates, restores or reuses the stored
	 * session.
	 */
	protected Session.Existent sessionExistentStrategy;
	
	protected FileStore store = null;

	protected SessionWatchDog watchdog;
	
	/**
	 * Must be called once before use. The old config key aborts startup, and an unknown strategy
	 * name makes Enum.valueOf throw IllegalArgumentException.
	 */
	public void init(
			Properties config,
			String name,
			ScenariosManager scenariosManager,
			AddBannerSmsManager addBannerSmsManager,
			WelcomeSmsManager welcomeSmsManager)
	{
		this.sessionTimeOut = PropertyUtils.getLongProperty(config, "session.timeout", 2 * 60 * 1000);
		this.maxSessionsQuantity = PropertyUtils.getIntProperty(config, "max.sessions.quantity", 500);
		if(config.getProperty("existent.session.processing.type") != null) {
			throw new IllegalArgumentException("Please migrate existent.session.processing.type config parameter to " +
                    "session.existent.strategy");
		}
		this.sessionExistentStrategy = Session.Existent.valueOf(config.getProperty("session.existent.strategy", Session.Existent.RECREATE.name()));
		
		this.scenariosManager = scenariosManager;
		this.addBannerSmsManager = addBannerSmsManager;
		this.welcomeSmsManager = welcomeSmsManager;
		this.name = name;
		// Built after sessionTimeOut is read, so expiry uses the configured timeout.
		watchdog = new SessionWatchDog("sesmgr", sessionTimeOut);


		if (logger.isInfoEnabled())
			logger.info("SessionManager (" + this.name + ") created.");
	}


	public Session.Existent getSessionExistentStrategy() {
		return sessionExistentStrategy;
	}

	public void setAddBannerSmsManager(AddBannerSmsManager addBannerSmsManager)
	{
		this.addBannerSmsManager = addBannerSmsManager;
	}


	public AddBannerSmsManager getAddBannerSmsManager()
	{
		return addBannerSmsManager;
	}


	/**
	 * Looks up the scenario from the session's own address. The persistent subclass calls this
	 * after reading a session back from the store.
	 */
	public void setScenarioByAddress(Session session)
	{
		session.setScenario(scenariosManager.getScenario(session.getAddress().toString()));
	}

	/**
	 * Stores the session under its key, overwriting any entry, and rewatches it so expiry counts
	 * from its current lastUsed. It returns the entry it displaced.
	 */
	protected Session replace(Session session)
	{
		Session previous = put(session);

		if (logger.isDebugEnabled())
		{
			if (previous != null)
				logger.debug(
					session.getKey() + " created at " + session.creationTime +
					" session replaced.");
			else
				logger.debug(
					session.getKey() + " created at " + session.creationTime +
					" session added.");
		}
		watchdog.watch(session);
		return previous;
	}

	/**
	 * lastUsed is refreshed before the watch, so the new watch item carries the new time and any
	 * older item no longer expires the session.
	 */
	protected void touch(Session session)
	{
		session.updateLastUsed();
		watchdog.watch(session);
		
		if (logger.isDebugEnabled())
			logger.debug(session.getKey() + " created at " + session.creationTime + 
				" has session with same address, restore last static page.");
	}

	protected Session put(Session session)
	{
		Session previous;
		synchronized (sessions)
		{
			previous = sessions.put(session.getKey(), session);
		}
		return previous;
	}

	protected Session getSession(String key)
	{
		Session session;
		synchronized (sessions)
		{
			session = sessions.get(key);
		}
		return session;
	}

	protected Session removeSession(String key)
	{
		Session session;
		synchronized (sessions)
		{
			session = sessions.remove(key);
		}
		return session;
	}

    /**
     * Check and remove share one lock. A session touched after it was watched has a later lastUsed
     * and is kept.
     */
    protected Session removeExpired(String key, long time)
	{
      Session session = null;
	  synchronized(sessions)
	  {
		session = sessions.get(key);
		if (session == null || session.getLastUsed() > time)
			return null;
	    sessions.remove(key);
		return session;
	  }
	}
  
	/**
	 *
	 * @param request - smpp сообщение из scc
	 */
	public Session addSession(
		Message request)
		throws SessionsOverflowException, ScenarioNotFoundException, IllegalRequestTypeException
	{
		// For an existing key the outcome depends on the request type. For a new key the capacity
		// limit applies.
		String key = Session.createKey(request.getSourceAddress(), request.getDestinationAddress());
		if(logger.isDebugEnabled()) {
			logger.debug(key + " creating session ussd:" + request.getUssdServiceOp() +
					" message: " + request.getMessage());
		}
		Session session = getSession(Session.createKey(request.getSourceAddress(), request.getDestinationAddress()));
		if (session != null) {
			logger.warn(session.getKey()+" session already exists.");
			// An SMS on an existing key is rejected when the scenario forbids SMS, always starts
			// over under USSDNI and USSDNIPLUS, and follows the strategy under YES. Flags record
			// the path taken, e.g. R_RECREATE for a replaced session.
			if( !request.hasUssdServiceOp() ) { // SMS
				switch( session.getScenario().getSms() ) {
					case NO:
						throw new IllegalRequestTypeException("Could not create session for scenario " +
								session.getScenario().getId() + ". Scenario does not support SMS.");
					case USSDNI:
					case USSDNIPLUS:
						session = createSession(request);
						session.setFlag("R_SU");
                        replace(session);
						break;
					case YES:
						switch( sessionExistentStrategy ) {
                            case RECREATE:
	                            session = createSession(request);
	                            session.setFlag("R_"+sessionExistentStrategy);
                                replace(session);
	                            break;
                            case RESTORE:
								// RESTORE and the default branch keep the stored object and only
								// refresh it, marking it as restored or reused.
								session.setFlag("L_"+sessionExistentStrategy);
								session.setRestore(true);
								touch(session);
								break;
                            default:
								session.setFlag("O_"+sessionExistentStrategy);
								session.setUsedOldOne(true);
                                touch(session);
                                break;
                        }
						break;
					default:
						// Any other SMS setting leaves the stored session untouched and returns
						// it.
						logger.warn(key+" could not create session, illegal state of sms scernario " + session.getScenario().getId());
						break;
				}				
			} else { // USSD
				// A USSD request on an existing key goes straight to the strategy, with the same
				// flags as the SMS YES case.
				switch( sessionExistentStrategy ) {
					case RECREATE:
						session = createSession(request);
						session.setFlag("R_"+sessionExistentStrategy);
						replace(session);
						break;
					case RESTORE:
						session.setFlag("L_"+sessionExistentStrategy);
						session.setRestore(true);
						touch(session);
						break;
					default:
						session.setFlag("O_"+sessionExistentStrategy);
						session.setUsedOldOne(true);
						touch(session);
						break;
				}
			}
		} else { // если сессии не существует
			// Only new keys are counted against the limit. Recreating an existing key replaces it
			// and does not grow the map. The count and the insert share the lock.
			synchronized (sessions)
			{
				if( sessions.size() >= maxSessionsQuantity )
					throw new SessionsOverflowException(
						"Max sessions quantity reached " + maxSessionsQuantity);
				
				session = createSession(request);
				session.setFlag("C");

				replace(session);
			}
		}
		return session;
	}

	/**
	 * Создаем новую сессию на основании параметров сообщения
	 * 
	 * @throws ScenarioNotFoundException
	 */
	private Session createSession(Message request) 
		throws ScenarioNotFoundException, IllegalRequestTypeException
	{
		// The scenario is chosen by destination address. No match is an error, not a default.
		Scenario scenario = scenariosManager.getScenario(request.getDestinationAddress().toString());

		if (scenario == null)
			throw new ScenarioNotFoundException("Could not get scenario for address " +
					request.getDestinationAddress());
		
		// если есть ussdserviceop => это USSD
		if( request.hasUssdServiceOp() ) {
			// A USSD request may open a session only as PSSRInd, and only if the scenario allows
			// USSD at all.
			if( (request.getUssdServiceOp() != UssdServiceOp.PSSRInd) || (scenario.getUssd() == Scenario.USSD.NO) )				
				throw new IllegalRequestTypeException("Could not create session. Illegal request type for scenario " +
					scenario.getId());						
		}
		// если нет ussdserviceop => это sms
		else {
			// An SMS is refused when the scenario allows no SMS, or when it is USSDNI or
			// USSDNIPLUS and the scenario's USSD mode is not PHASE2.
			if(
				( (scenario.getSms() == Scenario.SMS.NO) ) ||
				( ( (scenario.getSms() == Scenario.SMS.USSDNI) || (scenario.getSms() == Scenario.SMS.USSDNIPLUS) ) && 
				  (scenario.getUssd() != Scenario.USSD.PHASE2) )
			) {
				throw new IllegalRequestTypeException("Could not create session. Illegal request type for scenario " +
					scenario.getId());						
			}
		}

		Session session =
				new Session(
						request.getSourceAddress(),
						request.getDestinationAddress(),
						request.getAppInfoString("operator"),
						request.getConnectionName());

		// The transaction id is set only when the TLV is present.
		if (request.hasTLV(Tag.torvarix_transaction_id))
			session.setTransactionId(request.getStringTLV(Tag.torvarix_transaction_id));

		session.setScenario(scenario);
		// The logged count is taken before the caller stores the session, so it excludes this one.
		if (logger.isDebugEnabled())
			logger.debug(name + ":\t" + sessions.size() + " active sessions now.");
		return session; 
	}

	/**
	 * Returns and refreshes the stored session unless the request opens a new dialog. That is the
	 * case when no session exists, for a USSD PSSRInd, for a blank SMS, or for an SMS containing
	 * RENEWSESSION. Those requests go to addSession after the message is rewritten.
	 */
	public Session getSession(
			Message request)
			throws SessionsOverflowException, ScenarioNotFoundException, IllegalRequestTypeException
	{
		Session session = getSession(Session.createKey(request.getSourceAddress(), request.getDestinationAddress()));
		if (session == null || (
			(request.hasUssdServiceOp() && request.getUssdServiceOp()==UssdServiceOp.PSSRInd)
			||
			(!request.hasUssdServiceOp() && request.getMessage().trim().length()==0)
			||
			(!request.hasUssdServiceOp() && request.getMessage().trim().indexOf(renewSessionDirective) > -1)
		) )
		{
			String messageString = request.getMessage().trim();

			// вырезаем директиву обновления сессии из сообщения
			int index = messageString.indexOf(renewSessionDirective);
			if (index > -1)
			{
				// The directive and the character before it are cut, then one leading asterisk is
				// dropped. Example: in "*123*RENEWSESSION" the directive is at index 5, which
				// leaves "*123" and then "123".
				if (index == 0)
					messageString = messageString.substring(renewSessionDirective.length());
				else {
					messageString = messageString.substring(0, index - 1)
							+ messageString.substring(index + renewSessionDirective.length());
				}
				if (messageString.startsWith("*"))
					messageString = messageString.substring(1);
			}
			// Under USE and RESTORE the message is emptied whether or not a session exists.
			if( sessionExistentStrategy==Session.Existent.USE || sessionExistentStrategy==Session.Existent.RESTORE) {
				messageString = "";
			}
			request.setMessage(messageString);
			return addSession(request);
		} else {
			// Flag U marks a request that continues an existing dialog.
			session.setFlag("U");
			touch(session);
			return session;
		}
	}

	/**
	 * Ends a dialog on request. The session leaves the map and, when a banner manager is set, goes
	 * to addSMSToDB just as on expiry.
	 */
	public void removeSession(Message request)
	{
		String key = Session.createKey(request.getSourceAddress(), request.getDestinationAddress());
		Session session = removeSession(key);
		if (session == null)
		{
			logger.warn(key + " session not found. Remove failed.");
		} else {
			if (addBannerSmsManager != null)
				addBannerSmsManager.addSMSToDB(session);
			if (logger.isDebugEnabled())
				logger.debug(key + " created at " + session.creationTime + " session removed.");
		}

		if (logger.isDebugEnabled())
			logger.debug(name + ":\t" + sessions.size() + " active sessions now.");
		
	}



	/**
	 * Does nothing here. The persistent subclass writes the session to its store.
	 */
	public void saveSession(Session session) {
	}


	private long lastReportTime = 0;
    
	/**
	 * Called by the watchdog with the lastUsed the session had when watched. removeExpired returns
	 * null when the session is gone or was used since, so only an idle session reaches the
	 * post-processor and banner manager.
	 */
	protected void checkAndExpire(String key, long watchTime)
	{
      Session session = removeExpired(key, watchTime);
      
      // The active count is logged only when the watch time has moved more than 10 ms past the
      // last report.
      if (logger.isDebugEnabled() && watchTime > lastReportTime + 10L)
      {
		lastReportTime = watchTime;
        logger.debug(name + ":\t" + sessions.size() +
  	      	" active sessions now.");
      }
      if (session == null)
        return;

      if (logger.isInfoEnabled())
        logger.info(session.getKey() + " created at " + session.creationTime +
      	  " session expired.");

      // Throwable is caught so a failing post-processor cannot skip the banner step or propagate
      // into the watchdog.
      try
      {
        Scenario scenario = session.getScenario();
		if (scenario != null && scenario.hasPostProcessor())
			scenario.getPostProcessor().process(session, null);
      }
      catch (Throwable e) {
        logger.warn("Exception occured during calling session post-processor.", e);
      }
      
      if (addBannerSmsManager != null)
          addBannerSmsManager.addSMSToDB(session);
	}


	/**
	 * Same limit test as addSession, but without taking the lock.
	 */
	public boolean isFull() {
		return sessions.size() >= maxSessionsQuantity;
	}

	public void shutdown()
	{
		watchdog.shutdown();
	}



	//TODO Отрефакторить. Не dry



	protected static class WatchItem
	{
	  /**
	   * Snapshot of a session's key and lastUsed at watch time. A later touch makes this snapshot
	   * stale.
	   */
	  String key;
	  long lastUsed;

	  protected WatchItem(String key, long lru)
	  {
	    this.key = key;
	    lastUsed = lru;
	  }
	}

	protected class SessionWatchDog extends WatchDog<WatchItem>
	{
	  public SessionWatchDog(String name, long timeout)
	  {
	    super(name, timeout);
	  }

	  public void watch(Session ses)
	  {
	    super.watch(new WatchItem(ses.getKey(), ses.getLastUsed()));
	  }

	  /**
	   * checkAndExpire compares the snapshot time against the session's current lastUsed.
	   */
	  protected void expire(WatchItem object)
	  {
	    checkAndExpire(object.key, object.lastUsed);
	  }
	}

}
