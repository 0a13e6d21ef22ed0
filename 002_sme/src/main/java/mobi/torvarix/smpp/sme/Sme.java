/*
 * Wires and runs an SME. Loading global properties leads to log4j setup with reload watching,
 * optional SQL connection pools, an SMPP client with this object as its PDU listener, an optional
 * connection-status reporter and an SmeEngine. The client is started last. Each received PDU
 * passes through handlePDU into the engine's incoming queue, and once shutdown has begun, requests
 * are answered with status RX_T_APPN instead. main registers the instance as a JVM shutdown hook,
 * so run stops the engine, the client and then the pools.
 */
package mobi.torvarix.smpp.sme;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Properties;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import mobi.torvarix.smpp.api.PDUListener;
import mobi.torvarix.smpp.api.SmppClient;
import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.PDU;
import mobi.torvarix.smpp.api.pdu.Request;
import mobi.torvarix.smpp.api.processing.QueueException;
import mobi.torvarix.smpp.api.types.Status;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.sme.reporter.AlertSender;
import mobi.torvarix.smpp.sme.reporter.ConnectionsStatusReporter;
import mobi.torvarix.smpp.sme.reporter.Log4jAlertSender;
import mobi.torvarix.sql.pool.ConnectionPool;
import mobi.torvarix.utils.FileUtils;
import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;

/**
 * Base class to run SME
 */
public class Sme extends Thread implements PDUListener {

  static Logger logger = Logger.getLogger(Sme.class);
  /**
   * Set once by the static block below.
   */
  static public String version;

  SmppClient smppClient;
  SmeEngine  engine;
  boolean    shutdown;
  boolean    useSQL = false;

  static {
    version = " Torvarix Communications SME ";
    URL codeBase = Sme.class.getProtectionDomain().getCodeSource().getLocation();
    // Only when the class is loaded from a path ending in "sme.jar" does the manifest's Customer
    // attribute go in front and its Version attribute go after the base text. An attribute that is
    // missing is joined in as "null".
    if(codeBase.getPath().endsWith("sme.jar")){
      JarInputStream jin = null;
      try {
        jin = new JarInputStream(codeBase.openStream());
        Manifest mf = jin.getManifest();
        version = mf.getMainAttributes().getValue("Customer")+version;
        version += mf.getMainAttributes().getValue("Version");
      } catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        if(jin != null) {
          try { jin.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Construct SME using <code>config</code> parameters and start sme.
   * @param aConfig
   */
  public Sme(String aConfig) throws InitializationException {
    Properties config=null;
    try {
      config = new Properties();
      // Looks on the classpath first, then falls back to a filesystem path. A missing file raises
      // FileNotFoundException, which is reported as an InitializationException.
      InputStream is = this.getClass().getClassLoader().getResourceAsStream(aConfig);
      if (is==null)
        is = new FileInputStream(aConfig); 
      // InputStreamReader without a charset reads with the platform default encoding.
      try (Reader reader = new InputStreamReader(is)) {
        config.load(reader);
      }
    } catch (IOException e) {
      logger.error("Exception occured during loading global configuration.", e); 
      throw new InitializationException("Exception occured during loading global configuration.", e);
    }
    init(config);
  }    

  public Sme(Properties config) throws InitializationException {
    init(config);
  }     

  protected void init(Properties config) throws InitializationException {

    // Init log4j with auto reconfiguration in five minutes
    try{
      // The file is checked every 300000 ms (five minutes). When the resource is missing,
      // getResource gives null and the NullPointerException is logged at info level.
      PropertyConfigurator.configureAndWatch(Loader.getResource("log4j.properties").getFile(), 300000L);
    }catch(NullPointerException th){
      logger.info("Could not find log4j config.");
    }catch(Throwable th){
      logger.warn("Could not enable log4j autoreload.", th);
    }

    // Init sql connection pools
    if(config.getProperty("use.sql","no").equalsIgnoreCase("yes")) {
      useSQL = true;
      ConnectionPool.configurePools(config);
    }

    // Init smpp client
    try {
      // This object becomes the PDU listener; handlePDU relies on the engine, which is created
      // later in init.
      smppClient = new SmppClient(config, this);
    } catch (SmppException e) {
      logger.error("Exception occured during initializing of smppClient.", e);
      throw new InitializationException("Exception occured during initializing of smppClient.");
    }


    // Init reporter
    if(PropertyUtils.getBooleanProperty(config,"enable.reporter",false)) {
      try {
        AlertSender alertSender = null;
        // Without "reporter.class", a Log4jAlertSender is used. A custom class needs a public
        // constructor taking one String, the expanded "reporter.config" path, which defaults to
        // "email_alert_sender.properties".
        if(config.getProperty("reporter.class") == null) {
          logger.warn("\"reporter.class\" property not specified. Use mobi.torvarix.smpp.sme.reporter.Log4jAlertSender by default.");
          alertSender = new Log4jAlertSender(FileUtils.expandPath(config.getProperty("reporter.config","email_alert_sender.properties")));
        }else {
          try {
          Class alertSenderClass = Class.forName(config.getProperty("reporter.class"));
          Class[] alertSenderClassParams = {String.class};
          Constructor alertSenderClassConstructor = alertSenderClass.getConstructor(alertSenderClassParams);
          Object[] params = {FileUtils.expandPath(config.getProperty("reporter.config","email_alert_sender.properties"))};
          alertSender = (AlertSender) alertSenderClassConstructor.newInstance(params);
          } catch (Exception e) {
            logger.error("Could not initialize " + config.getProperty("reporter.class") + " reporter.", e);
            logger.warn("\"reporter.class\" property is invalid. Use mobi.torvarix.smpp.sme.reporter.Log4jAlertSender by default.");
            alertSender = new Log4jAlertSender(FileUtils.expandPath(config.getProperty("reporter.config","email_alert_sender.properties")));
          }
        }

        ConnectionsStatusReporter statusReporter = new ConnectionsStatusReporter(
            alertSender, PropertyUtils.getLongProperty(config,"reporter.checking.interval", 60000L));
        smppClient.setStateListener(statusReporter);  
      } catch (IllegalArgumentException e) {
        logger.warn("Could not initialize connection status controller.", e);
      }
    } 

    // Init sme engine
    engine = new SmeEngine(config, smppClient);


    // Start smpp client will enable binds
    smppClient.start();
  }


  /**
   * Checks is received message rejectable.
   * @return true if msg may be rejected, false - otherwise
   */
  protected static boolean rejectable(PDU m){
    // Only a message whose USSD service op is PSSRInd is flagged; the flag is passed to the
    // incoming queue's add.
    if(!m.isMessage()) return false;
    Message msg=(Message)m;
    if(msg.hasUssdServiceOp() && msg.getUssdServiceOp()==UssdServiceOp.PSSRInd)
      return true;

    return false;
  }
  
  public boolean handlePDU(PDU pdu) {
    try {
      // After shutdown, requests are answered at once and not queued, but other PDUs are still
      // queued.
      if(shutdown && pdu.isRequest()){
        smppClient.send(((Request)pdu).getResponse(Status.RX_T_APPN));
        return true;
      }
      try {
        engine.getInQueue().add(pdu, rejectable(pdu));
      }catch(QueueException e) {
        logger.error(e.getMessage());
        if (pdu.isRequest())
          smppClient.send(((Request) pdu).getResponse(e.getStatus()));
      }
    } catch (SmppException e) {
      logger.error("Could not send response on " + pdu.getType() + " seq " + pdu.getSequenceNum(), e);
    }
    // Returns true on every path, including failures.
    return true;
  }

  public void shutdown() {
    // The flag is set first, so requests arriving while the engine and client stop are refused;
    // the pools close last.
    shutdown=true;
    if(engine != null) {
      engine.shutdown();
    }
    if(smppClient != null) {
      smppClient.shutdown();
    }
    if(useSQL){
      ConnectionPool.shutdownAll();
    }
  }

  /**
   * Runs as the JVM shutdown hook registered in main.
   */
  public void run() {
    shutdown();
  }

  public static void main(String[] args) {
    if(args.length!=1)
      System.err.println("Use: java mobi.torvarix.smpp.sme.Sme <global_config_file>");
    else {
      try {
        Sme sme = new Sme(args[0]);
        // The instance is never started directly; the JVM starts it at exit.
        Runtime.getRuntime().addShutdownHook(sme);
      } catch (InitializationException e) {
        System.err.println("Exception occured during runnig Sme: "+e.getMessage()+" See logs for details.");
        e.printStackTrace(System.err);
      }
    }
  }
}
