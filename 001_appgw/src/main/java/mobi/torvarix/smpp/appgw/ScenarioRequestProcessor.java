/*
 * Answers each incoming message through a session and that session's scenario. init loads the
 * settings, from a classpath resource or from given properties, and must run before process. It
 * starts the schemes controller with its reload interval, chooses a disk or memory session
 * manager, and adds an optional tracker. process gets the session, runs the executor, turns the
 * executor's items into one Array response, records the step, and then saves or removes the
 * session. shutdwon stops what init created.
 */
package mobi.torvarix.smpp.appgw;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.data.InvalidAddressFormatException;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.ResponseItem;
import mobi.torvarix.smpp.appgw.scenario.ScenarioErrorReporter;
import mobi.torvarix.smpp.appgw.scenario.ScenarioExecutor;
import mobi.torvarix.smpp.appgw.scenario.ScenariosManager;
import mobi.torvarix.smpp.appgw.scenario.SchemesController;
import mobi.torvarix.smpp.appgw.session.AddBannerSmsManager;
import mobi.torvarix.smpp.appgw.session.ISessionManager;
import mobi.torvarix.smpp.appgw.session.Session;
import mobi.torvarix.smpp.appgw.session.SessionManager;
import mobi.torvarix.smpp.appgw.session.SessionPersistentManager;
import mobi.torvarix.smpp.appgw.session.SessionTracker;
import mobi.torvarix.smpp.appgw.session.WelcomeSmsManager;
import mobi.torvarix.smpp.sme.RequestProcessingException;
import mobi.torvarix.smpp.sme.RequestProcessor;
import mobi.torvarix.smpp.sme.Response;

import org.apache.log4j.Level;

/**
 * Runs the gateway's USSD and SMS dialogs inside the SME: each request goes through its session
 * and the session's scenario, and the executor's output becomes the reply.
 */
public class ScenarioRequestProcessor implements RequestProcessor {

  private String name;
  private SchemesController controller;
  /**
   * banner and welcome stay null unless their settings are present, and both are handed to the
   * session manager as they are.
   */
  private AddBannerSmsManager banner;
  private WelcomeSmsManager welcome;
  private ISessionManager sessions;
  private ScenarioExecutor executor;
  /**
   * Null unless session.tracker.class is set, so every use checks it first.
   */
  private SessionTracker tracker;

  public void init(String name, String configFileName) throws InitializationException {
    Properties config = new Properties();
    try {
      InputStream is = getClass().getClassLoader().getResourceAsStream(configFileName);
      // getResourceAsStream returns null for a missing resource. Turning that into an IOException
      // sends it through the same wrap as a read failure.
      if (is == null)
        throw new IOException(configFileName + " not found");
      config.load(is);
    } catch (IOException e) {
      throw new InitializationException("Could not load config.", e);
    }
    config.setProperty("config.file.name", configFileName);
    init(name, config);
  }

  /**
   * The reporter comes first, because the scenarios are validated through it as they load.
   */
  public void init(String name, Properties config) throws InitializationException {
    this.name = name;
    ScenarioErrorReporter reporter = new ScenarioErrorReporter();
    reporter.init(config);
    ScenariosManager scenarios = new ScenariosManager(config.getProperty("scenarios.repository"),
        config.getProperty("scenarios.properties", "scenarios.properties"), reporter);
    // The interval comes from the setting or defaults to 60000. A value that isn't a number makes
    // parseLong throw NumberFormatException, which is not wrapped here.
    controller = new SchemesController(scenarios, name + " schemes controller",
        Long.parseLong(config.getProperty("scenarios.reload.interval", "60000")));
    controller.start();
    // parseBoolean(null) is false, so the banner manager is built only when the setting reads
    // "true" in any letter case.
    if (Boolean.parseBoolean(config.getProperty("banner.sms.enabled")))
      banner = new AddBannerSmsManager(config.getProperty("jdbc.driver"), config.getProperty("jdbc.source"),
          config.getProperty("jdbc.user"), config.getProperty("jdbc.password"));
    if (config.getProperty("welcome.sms.manager.config") != null)
      welcome = new WelcomeSmsManager(config.getProperty("welcome.sms.manager.config"));
    // Sessions are kept on disk when a persistence path is set, else in memory.
    sessions = config.getProperty("session.persistence.path") != null ? new SessionPersistentManager() : new SessionManager();
    // This must come after banner and welcome are built, because the manager receives them,
    // possibly as null.
    sessions.init(config, name, scenarios, banner, welcome);
    executor = new ScenarioExecutor();
    // The executor is given the strategy from whichever session manager was chosen above.
    executor.setExistentSessionStrategy(sessions.getSessionExistentStrategy());
    String trackerClass = config.getProperty("session.tracker.class");
    if (trackerClass != null)
      try {
        // The class name is trimmed, so stray spaces in the properties file do no harm. The class
        // needs a public no-argument constructor.
        tracker = (SessionTracker)Class.forName(trackerClass.trim()).newInstance();
        tracker.init(config);
      } catch (ReflectiveOperationException e) {
        throw new InitializationException("Could not create session tracker " + trackerClass, e);
      }
  }

  public String getName() {
    return name;
  }

  public Response process(Message request) throws RequestProcessingException {
    // Declared outside the try so the ExecutingException handler can use them. session stays null
    // if getSession itself throws.
    Session session = null;
    String currentPage = null;
    try {
      session = sessions.getSession(request);
      // This is the page before execution. The tracker gets it as the page the request came from,
      // for example "" on the opening request and MAIN_PAGE on the next.
      currentPage = session.getPage();
      ExecutorResponse result = executor.execute(session, request);
      // The dialog ends either because the executor asks for it or because the session is marked
      // as ended.
      boolean close = result.isCloseSession() || session.isEnd();
      Response response = null;
      boolean replied = false;
      if (result.getData() != null)
        for (ResponseItem item : result.getData()) {
          // STRING items become answers to the request. The other items carry ready messages, and
          // a null one is skipped.
          Message msg = item.type == ResponseItem.Type.STRING ? request.getAnswer(item.messageString) : item.message;
          if (msg == null)
            continue;
          // Messages built bare by executors and segments go back to the sender.
          if (msg.getDestinationAddress().length() == 0) {
            // The request's addresses are swapped so that the reply goes from the service address
            // back to the subscriber, on the same connection.
            msg.setSourceAddress(request.getDestinationAddress().toString());
            msg.setDestinationAddress(request.getSourceAddress().toString());
            msg.setConnectionName(request.getConnectionName());
          }
          // The first message without an operation of its own carries the USSD dialog on; any
          // other goes as SMS.
          if (request.hasUssdServiceOp() && !msg.hasUssdServiceOp() && !replied) {
            // PSSRResp ends the USSD dialog, and USSRReq asks for more input. When there are two
            // messages, for example a confirmation and an SMS, only the first gets an operation.
            msg.setUssdServiceOp(close ? UssdServiceOp.PSSRResp : UssdServiceOp.USSRReq);
            replied = true;
          }
          // The first message creates the Array response. If no item yields a message, response
          // stays null and process returns null.
          if (response == null)
            response = new Response(Response.Type.Array, msg);
          else
            response.addMessage(msg);
        }
      if (tracker != null)
        tracker.track(request, session, currentPage, result);
      if (welcome != null)
        welcome.checkWelcomeSms(session);
      // A closed dialog is removed. Any other session is saved with the page the executor left it
      // on.
      if (close)
        sessions.removeSession(request);
      else
        sessions.saveSession(session);
      return response;
    } catch (ExecutingException e) {
      ScenarioExecutor.log(Level.WARN, request, session, " " + e.getScenarioError() + ": " + e.getMessage(), e);
      // The scenario's error handler is told the error's code, for example 22 for an unknown
      // command.
      if (session != null && session.getScenario().hasErrorHandler())
        session.getScenario().getErrorHandler().getError(request, e.getScenarioError().getCode());
      // An empty answer is built, and then the scenario error writes its own text into it.
      Message answer = request.getAnswer("");
      e.getScenarioError().setErrorMessage(answer);
      // An error ends the USSD dialog instead of asking for more input.
      if (request.hasUssdServiceOp())
        answer.setUssdServiceOp(UssdServiceOp.PSSRResp);
      if (tracker != null)
        tracker.track(request, session, currentPage, e);
      // The session is dropped, so the subscriber's next request starts a new dialog.
      if (session != null)
        sessions.removeSession(request);
      return new Response(Response.Type.Array, answer);
    } catch (InvalidAddressFormatException e) {
      throw new RequestProcessingException(name + " could not address a reply", e);
    }
  }

  /**
   * controller and sessions are set by every init call that completes. tracker and banner exist
   * only when configured.
   */
  public void shutdwon() {
    controller.shutdown();
    sessions.shutdown();
    if (tracker != null)
      tracker.shutdown();
    if (banner != null)
      banner.deinit();
  }
}
