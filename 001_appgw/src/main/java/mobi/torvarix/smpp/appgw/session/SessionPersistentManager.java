/*
 * Adds a file store to the session map. A session can be swapped out to disk while its key stays
 * in the map with a null value, and it is loaded back on the next lookup. A second watchdog tracks
 * idle time. When it fires, or when put finds too many sessions in memory, the session is saved
 * and its entry nulled, and swappedCount tracks those nulls. Lookups, removals and expiry go
 * through getSession, which loads swapped sessions back. init rebuilds the map from the store at
 * startup.
 */
package mobi.torvarix.smpp.appgw.session;

import java.io.IOException;
import java.util.Properties;

import mobi.torvarix.smpp.appgw.scenario.ScenariosManager;
import mobi.torvarix.utils.PropertyUtils;
import mobi.torvarix.utils.WatchDog;

import org.apache.log4j.Logger;

public class SessionPersistentManager extends SessionManager
{
	private static Logger logger = Logger.getLogger(SessionPersistentManager.class);

	/**
	 * Idle time after which a session is swapped out. 0 disables idle swapping and the idle
	 * watchdog.
	 */
	protected long inactivityTime = 0L;
	/**
	 * 0 means no limit on sessions held in memory, and so does an inactivityTime of 0: only the
	 * idle watchdog knows which session has been idle longest.
	 */
	protected int maxActiveSessions = 0;

	public void init(
        Properties config,
        String name,
		ScenariosManager scenariosManager,
        AddBannerSmsManager addBannerSmsManager,
		WelcomeSmsManager welcomeSmsManager)
	{
		// Must run first: sessionTimeOut, the expiry watchdog and scenariosManager are needed by
		// the clamp and by load.
		super.init(config, name, scenariosManager, addBannerSmsManager, welcomeSmsManager);

		String pathSesion = config.getProperty("session.persistence.path", null);
		if (pathSesion == null) {
			logger.warn("\"session.persistence.path\" property not specified.");
		}

		String reservePathSesion = config.getProperty("reserve.session.persistence.path", null);
		
		maxActiveSessions = PropertyUtils.getIntProperty(config, "max.active.sessions.quantity", 0);

		inactivityTime = PropertyUtils.getLongProperty(config,
			"session.persistence.inactivityTime", 0L);
		if (inactivityTime > 0)
		{
			// Example: a timeout of 120000 ms with 90000 configured gives 60000.
			if (inactivityTime > sessionTimeOut/2L)
			{
				inactivityTime = sessionTimeOut/2L;
				logger.warn("inactivity time could not be greater than " +
					"half of session timeout. Adjusted to " + inactivityTime);
			}
			idleWatchdog = new IdleWatchDog("sesidle", inactivityTime);
		}
		
		// A missing path only produces a warning and is still passed to FileStore. load runs last
		// because it needs idleWatchdog and the store.
		store = new FileStore(pathSesion, reservePathSesion);
		load();

		if (logger.isInfoEnabled())
			logger.info("PersistentSessionManager created.");
	}
	
	/**
	 * Exists only when inactivityTime is positive. Each use checks that, or checks for null,
	 * first.
	 */
	IdleWatchDog idleWatchdog;
	
	public void shutdown()
	{
		if (idleWatchdog != null)
			idleWatchdog.shutdown();
		super.shutdown();
	}

	// Если сессия уже есть в sessions (загружена или выгружена), просто заменяем ссылку.
	// Если её нет и превышен лимит активных сессий,
	//	свопим сессию, которая дольше всех не использовалась
	protected Session put(Session session)
	{
		Session ses = null;
		synchronized (sessions)
		{
			if (!sessions.containsKey(session.getKey()))
			{
				// The in-memory count is map size minus swapped placeholders. Stale idle items,
				// whose session is gone or was used since they were queued, are skipped. At most
				// one session is swapped per put, and a failed swap does not stop the insert.
				while (
							maxActiveSessions > 0
						&&
							idleWatchdog != null
						&&
							sessions.size() - swappedCount > maxActiveSessions
				)
				{
					WatchItem item = idleWatchdog.removeFirst();
					if (item == null)
						break;
		            Session oldest = sessions.get(item.key);
					if (oldest == null || oldest.getLastUsed() != item.lastUsed)
					  continue;

					logger.info(oldest.getKey() + " will be swapped to free memory cache");
					try {
						swapOut(oldest);
					} catch (IOException e) {
						logger.warn(oldest.getKey() + " could not be swapped", e);
					}
					break;
				}
				ses = sessions.put(session.getKey(), session);
			}
			else
			{
				ses = sessions.put(session.getKey(), session);
				// An existing key with a null value was a swapped placeholder, so the swapped
				// count drops.
				if (ses == null)
					swappedCount--;
			}
		}
		return ses;
	}

	/**
	 * A null value with the key present means swapped. The file is loaded outside the lock, its
	 * scenario is rebound, and the entry is restored. A load failure becomes an Error, not a null.
	 */
	protected Session getSession(String key)
	{
		Session ses = null;
		synchronized (sessions)
		{
			ses = sessions.get(key);
			if (ses != null || !sessions.containsKey(key))
			{
				return ses;
			}
		}
		try {
			ses = store.load(key);
		} catch (Exception e) {
			throw new Error(key + " could not be loaded from swap", e);
		}
		setScenarioByAddress(ses);
		synchronized (sessions)
		{
			// Another thread may have swapped it in, or removed it, while this one loaded it.
			if (sessions.get(key) != null || !sessions.containsKey(key))
				return sessions.get(key);
			sessions.put(key, ses);
			swappedCount--;
		}
		if (logger.isDebugEnabled())
			logger.debug(ses.getKey() + " swapped in: " + ses.toString(true));
		return ses;
	}

	/**
	 * Goes through getSession so a swapped session is loaded and returned whole, then drops both
	 * the map entry and the file.
	 */
	protected Session removeSession(String key)
	{
		Session ses = getSession(key);
		if (ses == null)
			return null;
		synchronized (sessions)
		{
			sessions.remove(key);
		}
		store.remove(key);
		return ses;
	}
  
    /**
     * getSession loads a swapped session first, so its lastUsed can be compared and checkAndExpire
     * gets the full session. The file is deleted together with the entry.
     */
    protected Session removeExpired(String key, long time)
    {
		Session session = getSession(key);
		if (session == null || session.getLastUsed() > time)
			return null;
		synchronized (sessions)
		{
			sessions.remove(key);
		}
		store.remove(key);
		return session;
	}

	/**
	 * Besides the base behaviour, the session is also queued for idle swapping.
	 */
	protected Session replace(Session session) {
		Session previous = super.replace(session);

		if (inactivityTime > 0)
			idleWatchdog.watch(session);
		
		return previous;
	}

	protected void touch(Session session) {
		super.touch(session);

		if (inactivityTime > 0)
			idleWatchdog.watch(session);
	}


	/**
	 * Failures surface as an Error, not as a checked exception.
	 */
	public void saveSession(Session session) {
		try {
			store.save(session);
		} catch (IOException e) {
			throw new Error(session.getKey() + " could not be saved", e);
		}
	}

	/**
	 * The file is written before the entry is nulled. If save throws, the session stays in memory
	 * and the count is unchanged.
	 */
	protected void swapOut(Session session) throws IOException
	{
		if (session == null)
			return;
		store.save(session);
		synchronized (sessions)
		{
			sessions.put(session.getKey(), null);
			swappedCount++;
		}
		if (logger.isDebugEnabled())
			logger.debug(session.getKey() + " swapped out");
	}

	private int swappedCount = 0;

	/**
	 * Rebuilds the map from the store. Files past sessionTimeOut are deleted. Files idle past
	 * inactivityTime are registered as swapped. The rest are kept in memory. Every restored session
	 * is watched for expiry from now on. A key that fails to load is logged and skipped.
	 */
	private void load() {
		synchronized(sessions) {
			sessions.clear();
		}			
		String[] keys = store.keys();
		long now = System.currentTimeMillis();
		for( String key : keys) {
			try {
				Session session = store.load(key);
				if( session == null)
					continue;
				// With a 120000 ms timeout and 30000 ms inactivity, a file last used 40 s ago is
				// registered as swapped, and one used 130 s ago is deleted.
				if ((session.getLastUsed() + sessionTimeOut) <= now)
				{
					logger.info(session.getKey() + " expired while swapped");
					store.remove(key);
				}
				else
				if ((inactivityTime > 0) && ((session.getLastUsed() + inactivityTime) <= now))
				{
					synchronized (sessions) {
						sessions.put(key, null);
						swappedCount++;
					}
					// Swapped entries get only the expiry watch, not the idle one.
					watchdog.watch(session);
					logger.info(session.getKey() + " restored as swapped");
				}
				else
				{
					setScenarioByAddress(session);
					synchronized(sessions) {
						sessions.put(key, session);
					}			
					watchdog.watch(session);
					if (inactivityTime > 0)
						idleWatchdog.watch(session);
					logger.info(session.getKey() + " restored: " + session.toString());
				}
			} catch (Exception e) {
				logger.warn(key + " could not be load", e);
			}
		}
	}


	private long lastReportTime = 0L;
    
	/**
	 * Called by the idle watchdog. getSession loads a swapped session before the check, and a
	 * session used after the watched time is left alone.
	 */
	protected void checkAndSwap(String key, long watchTime)
	{
      Session session = getSession(key);
      if (session == null)
      	return;

      if (session.getLastUsed() > watchTime)
      	return;
	  
	  // Logs the active count only when the watch time has moved more than 10000 ms past the last
	  // report.
	  if (logger.isDebugEnabled() && watchTime > lastReportTime + 10000L)
      {
		lastReportTime = watchTime;
        logger.debug(name + ":\t" + sessions.size() + " active sessions now.");
      }

	  logger.info(session.getKey() + " will be swapped as inactive");

      try {
      	swapOut(session);
	  }
	  catch (IOException e)
      {
        logger.error(session.getKey() + " could not be swapped", e);
      }
    }

	/**
	 * Same snapshot scheme as the expiry watchdog, but its expiry swaps the session out instead of
	 * removing it.
	 */
	protected class IdleWatchDog extends WatchDog<WatchItem>
	{
	  public IdleWatchDog(String name, long timeout)
	  {
	    super(name, timeout);
	  }

	  public void watch(Session ses)
	  {
	    super.watch(new WatchItem(ses.getKey(), ses.getLastUsed()));
	  }

	  protected void expire(WatchItem object)
	  {
	    checkAndSwap(object.key, object.lastUsed);
	  }
	}
}
