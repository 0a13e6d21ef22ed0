package mobi.torvarix.smpp.appgw.session;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.InitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenariosManager;

/**
 * Creates, finds, saves and removes sessions for incoming messages, and reports when the session
 * limit is reached.
 */
public interface ISessionManager
{
    Session.Existent getSessionExistentStrategy();

    /**
     * Sets the session scenario by its address.
     * @param session session to be updated
     */
    void setScenarioByAddress(Session session);

    /**
     * Receives the configuration and collaborators the manager depends on. Throws
     * InitializationException when they cannot be applied.
     */
    void init(Properties config, String name, ScenariosManager scenariosManager, AddBannerSmsManager addBannerSmsManager, WelcomeSmsManager welcomeSmsManager) throws InitializationException;

    /**
     * Initiates new session for specified request.
     * @param request mobile originated request message
     * @return Session created
     * @throws SessionsOverflowException if session aquirement failed
     * because session limit has been reached
     * @throws ScenarioNotFoundException if scenario couldn't be initated
     * @throws IllegalRequestTypeException if invalid request type
     */
    Session addSession(Message request)
        throws SessionsOverflowException, ScenarioNotFoundException, IllegalRequestTypeException;

    /**
     * Returns session that is associated with specified request
     * or initates new session for specified request if session
     * does not exist.
     *
     * @param msg  mobile originated request message
     * @return Session (existing or created)
     * @throws SessionsOverflowException if session aquirement failed
     * because session limit has been reached
     * @throws ScenarioNotFoundException if scenario couldn't be initated
     * @throws IllegalRequestTypeException if invalid request type
     */
    Session getSession(Message msg)
        throws SessionsOverflowException, ScenarioNotFoundException, IllegalRequestTypeException;

    /**
     * Removes session for specified request.
     * @param request mobile originated request message
     */
    void removeSession(Message request);

    /**
     * Updates session in the storage.
     * @param session session to be saved
     */
    void saveSession(Session session);

    /**
     * Shuts down the session manager.
     */
    void shutdown();

    /**
     * @return true if sessions overflow has been reached
     */
    boolean isFull();
}
