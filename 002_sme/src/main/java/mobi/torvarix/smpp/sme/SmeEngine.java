/*
 * Receives SMPP PDUs from an SmppClient, screens incoming messages, routes each remaining request
 * to a RequestProcessor and sends the processor's replies back through the client. The constructor
 * builds everything from one Properties object: optional license, receipt, traffic and slicing
 * helpers, the processing queue, the routing table keyed by address masks, and background
 * reiteration task executors. handlePDU is the entry point: receipts and rejected messages are
 * acknowledged and dropped, and the rest go through processRequest, which picks a processor,
 * acknowledges, optionally slices the replies per connection and sends them. Responses to sent
 * messages are passed to a listener attached to the original message.
 */
package mobi.torvarix.smpp.sme;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import mobi.torvarix.smpp.api.MaskMap;
import mobi.torvarix.smpp.api.MessageResponseListener;
import mobi.torvarix.smpp.api.PDUListener;
import mobi.torvarix.smpp.api.SmppClient;
import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.PDU;
import mobi.torvarix.smpp.api.pdu.data.Address;
import mobi.torvarix.smpp.api.pdu.data.InvalidAddressFormatException;
import mobi.torvarix.smpp.api.processing.LicenseController;
import mobi.torvarix.smpp.api.processing.ProcessingQueue;
import mobi.torvarix.smpp.api.types.EsmMessageType;
import mobi.torvarix.smpp.api.types.Status;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.sme.network.ReceiptHandler;
import mobi.torvarix.smpp.sme.slicer.SlicerManager;
import mobi.torvarix.smpp.sme.slicer.TextSlicer;
import mobi.torvarix.smpp.sme.traffic.TrafficController;
import mobi.torvarix.smpp.sme.traffic.TrafficControllerCheckResponse;
import mobi.torvarix.smpp.sme.util.RegionManager;
import mobi.torvarix.utils.FileUtils;
import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;

/**
 * Implements PDUListener so incoming PDUs arrive through handlePDU, and OutgoingQueue so other
 * code can send messages through send with the same per-connection slicing.
 */
class SmeEngine implements PDUListener, OutgoingQueue {

  static Logger logger = Logger.getLogger(SmeEngine.class);

  /**
   * Processor keys follow the layout request.processor.<name> = class name, with
   * request.processor.<name>.masks holding comma-separated address masks and
   * request.processor.<name>.config.file naming an optional config file.
   */
  private static final String RP_PREFIX = "request.processor.";
  private static final String RP_MASKS_SUFFIX = ".masks";
  private static final String RP_CONFIG_SUFFIX = ".config.file";

  /**
   * Chosen by request.processor.selector.type, trimmed and upper-cased: CONNECTOR routes by the
   * name of the connection a message arrived on, DESTINATION_ADDRESS by its destination address.
   */
  private static enum SelectorType {
    CONNECTOR, DESTINATION_ADDRESS;
  }


  /**
   * Holds only the executors whose task loaded and started; they are stopped first in shutdown.
   */
  List<ReiterationTaskExecutor> taskExecutors = new ArrayList<ReiterationTaskExecutor>(10);

  private ProcessingQueue inQueue = null;

  SmppClient smppClient;

  /**
   * Raw set of source-address strings; stays null when smsc.addresses is absent or blank, which
   * turns off the SMSC source check in handlePDU.
   */
  Set smscAddresses = null;

  private SelectorType selectorType;
  /**
   * processors holds each configured processor once, for shutdown; router maps every mask to its
   * processor, so several masks can share one instance.
   */
  private Set<RequestProcessor> processors = new HashSet<RequestProcessor>(10);
  private MaskMap<RequestProcessor> router = new MaskMap<RequestProcessor>();

  LicenseController licenseController = null;
  /**
   * Fallback for messages with no routing match; it is set first in the constructor, so
   * getRequestProcessor never returns null.
   */
  private RequestProcessor defaultRequestProcessor = null;
  private RegionManager regionManager;

  private TrafficController trafficController = null;
  private SlicerManager slicerManager = null;
  private ReceiptHandler receipthandler = null;

  /**
   * Screening switches for handlePDU; each is on if either its plain key or its
   * messagelistener.-prefixed key is true.
   */
  private boolean check_emptysourceaddr = false;
  private boolean check_binary = false;

  protected SmeEngine(Properties config, SmppClient smppClient) throws InitializationException {

    this.smppClient = smppClient;

    // The reply text comes from default.request.processor.message, with a fixed built-in text as
    // fallback.
    defaultRequestProcessor = new DefaultRequestProcessor(config.getProperty("default.request.processor.message", "Dannyj nomer ne obsluzhivaetsya."));

    // The license controller is optional; if its class fails to load or init it stays null and the
    // queue is built without one.
    String licClass = config.getProperty("license.controller.class");
    if (licClass != null) {
      try {
        licenseController = (LicenseController)Class.forName(licClass).newInstance();
        licenseController.init(config);
      }catch (Exception e) {
        logger.error("Could not initialize LicenseController: " + licClass, e);
        licenseController = null;
      }
    }

    // The queue has to exist before processors and reiteration executors are set up, because both
    // are handed inQueue; the license controller comes first because the queue receives it.
    inQueue = new ProcessingQueue(config, this, licenseController);

    String receiptHandlerClassName = "";
    try{
      // A blank receipt.handler.class leaves receipthandler null, so handlePDU just acknowledges
      // and drops receipts.
      receiptHandlerClassName = config.getProperty("receipt.handler.class", "");
      if(receiptHandlerClassName.trim().length() !=0)
      {
        this.receipthandler = (ReceiptHandler)Class.forName(receiptHandlerClassName).newInstance();
        receipthandler.init();
      }
    }
    catch (Exception e) {
      logger.error("Could not initialize ReceiptHandler: " + receiptHandlerClassName, e);
      receipthandler = null;
    }

    regionManager = RegionManager.getInstance(config);

     if(config.getProperty("traffic.controller") != null)
    try {
      trafficController = (TrafficController) Class.forName(config.getProperty("traffic.controller")).newInstance();
      trafficController.init(FileUtils.expandPath(config.getProperty("traffic.controller.config")));
    }catch (Exception e) {
      logger.error("Could not create traffic controller.", e);
      trafficController = null;
    }
    // A manager with no slicers is set to null, and that null is what makes send and
    // processRequest skip slicing.
    slicerManager = new SlicerManager();
    slicerManager.init(config);
    if(slicerManager.isEmpty())
      slicerManager = null;

    check_emptysourceaddr = PropertyUtils.getBooleanProperty(config, "check.emptysourceaddr", false);    
    if(!check_emptysourceaddr)
      check_emptysourceaddr = PropertyUtils.getBooleanProperty(config, "messagelistener.check.emptysourceaddr", false);
    
    check_binary = PropertyUtils.getBooleanProperty(config, "check.binary", false);    
    if(!check_binary)
      check_binary = PropertyUtils.getBooleanProperty(config, "messagelistener.check.binary", false);
    
    //Достаем настройку адреса центра
    String addresses = config.getProperty("smsc.addresses");
    // Tokens are split on commas without trimming, so a space after a comma stays part of the
    // stored address and must match the source address string exactly.
    if (addresses != null && addresses.trim().length() > 0) {
      smscAddresses = new HashSet(1);
      StringTokenizer st = new StringTokenizer(addresses, ",");
      while (st.hasMoreTokens())
        smscAddresses.add(st.nextToken());
    }

    // Only a missing selector type aborts construction here; a failure in one processor entry is
    // logged and that entry skipped.
    initRequestProcessorsMapping(config);

    // Each reiteration.task.class.<name> key starts one task configured from
    // reiteration.task.config.file.<name>; tasks start in Properties enumeration order, and one
    // that fails to load, init or start is logged and left out.
    Enumeration enumeration = config.keys();
    while (enumeration.hasMoreElements()) {
      String key = (String)enumeration.nextElement();
      if (key.startsWith("reiteration.task.class.")) {
        String name = key.substring("reiteration.task.class.".length());
        try {
          ReiterationTask task = (ReiterationTask)Class.forName(config.getProperty(key)).newInstance();
          task.init(FileUtils.expandPath(config.getProperty("reiteration.task.config.file." + name)));
          ReiterationTaskExecutor executor = new ReiterationTaskExecutor(inQueue, this, task);
          executor.startService();
          taskExecutors.add(executor);
        }catch (Exception e) {
          logger.warn("Reiteration task \"" + name + "\" not started.", e);
        }
      }
    }
  }

    private void initRequestProcessorsMapping(Properties config) throws InitializationException {
      if(config.getProperty("request.processor.selector.type")==null || config.getProperty("request.processor.selector.type").trim().length()==0)
        throw new InitializationException("\"request.processor.selector.type\" not specified.");
      
      // An unknown selector value makes SelectorType.valueOf throw IllegalArgumentException, which
      // this method does not catch.
      selectorType = SelectorType.valueOf(config.getProperty("request.processor.selector.type").trim().toUpperCase());
      Enumeration enumeration = config.keys();
      while(enumeration.hasMoreElements()) {
        String key = (String)enumeration.nextElement();
        // Any other request.processor.* key is a processor class entry whose name is the rest of
        // the key, so request.processor.sms gives the name sms.
        if(key.startsWith(RP_PREFIX) && !key.equals("request.processor.selector.type")
                && !key.endsWith(RP_MASKS_SUFFIX) && !key.endsWith(RP_CONFIG_SUFFIX)) {
          String name = key.substring(RP_PREFIX.length());
          try {
            // Masks are parsed before the processor is created, so a missing masks key or a mask
            // that Address rejects means that processor is never instantiated; the catch below
            // logs it and the loop moves on.
            String masks = config.getProperty(key + RP_MASKS_SUFFIX);
            if (masks == null)
              throw new InitializationException('"' + key + RP_MASKS_SUFFIX + "\" not specified.");
            List<Address> addrlist = new LinkedList<Address>();
            StringTokenizer stk = new StringTokenizer(masks, ",");
            while (stk.hasMoreTokens()) {
              String mask = stk.nextToken().trim();
              addrlist.add(new Address(mask));
            }
            RequestProcessor rp = initRequestProcessor(config, key);
            processors.add(rp);
            for (Address addr : addrlist) {
              router.put(addr, rp);
              logger.info("Mask " + addr.toString() + " mapped to " + rp.getName());
            }
          }catch (Exception e) {
            logger.error("SmeEngine could not initialize SMS request processor: " + name, e);
          }
        }
      }
    }

  /**
   * Instantiates the class named by the key's value and initialises it with the whole config when
   * no .config.file key exists, otherwise with that file's expanded path. Reflection failures are
   * wrapped in InitializationException; exceptions from init itself pass through unchanged.
   */
  private RequestProcessor initRequestProcessor(Properties config, String key) throws InitializationException {
    String name = null;
    try {
      if(!key.startsWith(RP_PREFIX))
        throw new InitializationException("Unexpected request processor key: " + key);
      name = key.substring(RP_PREFIX.length());
      String rpConfig = config.getProperty(key + RP_CONFIG_SUFFIX);
      if (logger.isInfoEnabled())
        logger.info("SmeEngine initialize request processor: name=" + name + "; class=" + config.getProperty(key) + "; config.file=" + rpConfig + " ...");
      RequestProcessor result = (RequestProcessor)(Class.forName(config.getProperty(key))).newInstance();
      if (rpConfig == null)
        result.init(name, config);
      else
        result.init(name, FileUtils.expandPath(rpConfig));
      // Extended processors also get the queue and client, so they can send or queue messages
      // beyond the Response they return.
      if (result instanceof ExtendedRequestProcessor)
        ((ExtendedRequestProcessor)result).setEnvironment(inQueue, smppClient);
      return result;
    }catch (InstantiationException e) {
      throw new InitializationException("Could not instantiate request processor: " + name, e);
    }catch (IllegalAccessException e) {
      throw new InitializationException("Could not instantiate request processor: " + name, e);
    }catch (ClassNotFoundException e) {
      throw new InitializationException("Could not find request processor class: " + config.getProperty(key), e);
    }
  }

  /**
   * Handles one request end to end; exceptions other than RequestProcessingException propagate to
   * handlePDU, which then answers SYSERR.
   */
  private void processRequest(Message message) throws SmppException {
    Response response = null;    
    long tm = 0;
    try{
      if (logger.isDebugEnabled()) {
        tm = System.currentTimeMillis();
        logger.debug("Processing request: " + message.toString());
      }else if (logger.isInfoEnabled())
        logger.info("Processing request: " + message.toInfoString());
      // A message whose text equals this fixed string is answered with the trimmed Sme.version
      // instead of being routed; a PSSR indication gets its answer marked as a PSSR response.
      if (message.getMessage().equals("414151617181901")) {
        Message answer = message.getAnswer(Sme.version.trim());
        if (message.hasUssdServiceOp() && message.getUssdServiceOp() == UssdServiceOp.PSSRInd)
          answer.setUssdServiceOp(UssdServiceOp.PSSRResp);
        sendResponse(message, Status.OK);
        sendMessage(answer);
        return;
      }
      RequestProcessor requestProcessor = getRequestProcessor(message);
      if (logger.isDebugEnabled())
        logger.debug(message.getSourceAddress().toString() + " selected " + requestProcessor.getName() + " request processor.");
      try {
        // When regions are enabled, the region found for the source address is stored under the
        // region app info key before processing, where the processor can read it.
        if (regionManager.isEnabled()) {
          message.setAppInfo("region", regionManager.getRegion(message.getSourceAddress()));
          if (logger.isDebugEnabled())
            logger.debug(message.getSourceAddress().toString() + " region selected: " + message.getAppInfo("region"));
        }
        response = requestProcessor.process(message);
      }catch (RequestProcessingException e) {
        logger.warn(message.getSourceAddress().toString() + ": request processor \"" + requestProcessor.getName() + "\" could not process request.", e);
        response = null;
      }

      // The delivery response goes out before any reply, whatever the processor returned.
      sendResponse(message, Status.OK);

      if (response != null && !response.isEmpty()) {

        if(slicerManager!=null)
          sliceResponse(response);

        switch (response.getResponseType()) {
          // Each message is sent on its own; a failed send is logged and the remaining messages
          // are still sent.
          case Array:
            for (Message resp : response.getMessages())
              try {
                smppClient.send(resp);
              }catch (SmppException e) {
                logger.error(message.getSourceAddress().toString() + ": request processor \"" + requestProcessor.getName() + "\" could not send message: " + resp, e);
              }
            break;
          // Messages are chained through the nextInSeq app info and only the first is sent here.
          // The inner loop walks to the end of any chain a message already carries before linking
          // the next. Example: for A, B, C with no links, A gets nextInSeq B and B gets C; if A
          // already pointed to A2, A2 gets B instead.
          case Sequence:
            Message[] sequence = response.getMessages();
            Message prev = null;
            for (Message answer : sequence)
              if (prev == null)
                prev = answer;
              else {
                Message seq = null;
                while ((seq = (Message)prev.getAppInfo("nextInSeq")) != null)
                  prev = seq;
                prev.setAppInfo("nextInSeq", answer);
                prev = answer;
              }
            try {
              smppClient.send(sequence[0]);
            }catch (SmppException e) {
              logger.error(message.getSourceAddress().toString() + ": request processor \"" + requestProcessor.getName() + "\" could not send message: " + sequence[0], e);
            }
            break;
          default:
            logger.warn(message.getSourceAddress().toString() + " received unexpected response, type=" + response.getResponseType());
        }
      }else
        logger.warn(message.getSourceAddress().toString() + " no response, skippes request.");
    }finally {
      // Logs elapsed time and reply count even when processing threw; tm is only set when debug
      // logging is on.
      if (logger.isDebugEnabled()) {
        Message[] responses = response == null ? null : response.getMessages();
        if (response != null)
          logger.debug(message.getSourceAddress().toString() + " processed request in " + (System.currentTimeMillis() - tm) +
            "ms; response type: " + response.getResponseType() + "; response msg count: " + (responses == null ? 0 : responses.length));
        else
          logger.debug(message.getSourceAddress().toString() + " processed request in " + (System.currentTimeMillis() - tm) + "ms; response: empty");
      }
    }
  }

  /**
   * Replaces each reply in place with the slicer output for the connection the client resolves for
   * it, and records that connection name on the message; a message with no resolved connection, or
   * whose connection has no slicer, is left as is.
   */
  protected void sliceResponse(Response response){
    Message[] messages = response.getMessages();
    for(int i=0; i<messages.length; i++){
      String connectionName = smppClient.lookupConnection(messages[i]);
      if(connectionName != null){
        messages[i].setConnectionName(connectionName);
        TextSlicer slicer = slicerManager.lookup(connectionName);
        if(slicer!=null)
          response.replaceMessage(slicer.slice(messages[i]), i);
      }
    }
  }

  /**
   * Applies the same per-connection slicing as sliceResponse to a single message, then sends it;
   * SmppException from the client reaches the caller.
   */
  public void send(Message msg) throws SmppException {
      if(slicerManager!=null){
        String connectionName = smppClient.lookupConnection(msg);
        if(connectionName != null){
          msg.setConnectionName(connectionName);
          TextSlicer slicer = slicerManager.lookup(connectionName);
          if(slicer!=null)
            msg = slicer.slice(msg);
        }
      }
      smppClient.send(msg);
  }

  /**
   * Builds the routing key from the connection name or destination address according to
   * selectorType and looks it up in router. A connection name that is not a valid Address, a null
   * key, or no match each fall back to the default processor.
   */
  protected RequestProcessor getRequestProcessor(Message message) {
    RequestProcessor result = null;
    Address key = null;
    switch (selectorType) {
      case CONNECTOR:
        try {
          key = new Address(message.getConnectionName());
        }catch (InvalidAddressFormatException e) {
          logger.warn("SmeEngine failed to get request processor by connection name " + message.getConnectionName(), e);
          return defaultRequestProcessor;
        }
      break;
      case DESTINATION_ADDRESS:
        key = message.getDestinationAddress();
      break;
    }
    if (key != null) {
      result = router.get(key);
      if (result == null)
        logger.warn("SmeEngine could not find request processor by key=" + key);
    }
    return result == null ? defaultRequestProcessor : result;
  }

  /**
   * Checks run in a fixed order, and each rejected message is acknowledged and consumed: receipts,
   * SMSC sources, empty source, non-printable encoding, then traffic control; only messages
   * passing all reach processRequest. Any exception is logged and answered SYSERR. Returns true
   * for messages and responses, false for other PDUs.
   */
  public boolean handlePDU(PDU pdu) {

    if (pdu.isMessage()) {

      Message msg = (Message)pdu;
      try {

        //сразу выкидываем репорты
        if (msg.getEsmMessageType() == EsmMessageType.DeliveryReceipt) {
          // Receipts are acknowledged before the handler runs, so a handler failure cannot change
          // the status sent.
          sendResponse(msg, Status.OK);
          if (receipthandler != null) {
            if (logger.isInfoEnabled())
              logger.info("Handling receipt " + msg.getType() + " FROM #" + msg.getSourceAddress());
            try {
              receipthandler.handleReceipt(msg);
            }catch (Exception e) {
              // The receipt is answered OK already, so a failure here is only logged.
              logger.error("Could not handle receipt " + msg, e);
            }
            return true;
          } else {
            if (logger.isInfoEnabled())
              logger.info("SKIP " + msg.getType() + " FROM #" + msg.getSourceAddress() + ". REASON: RECEIPT");
            return true;
          }
        }

        if ((null != smscAddresses) && smscAddresses.contains(msg.getSourceAddress().toString())) {
          if (logger.isInfoEnabled())
            logger.info("SKIP " + msg.getType() + " FROM " + msg.getSourceAddress() + ". REASON: FROM SMSC");
          sendResponse(msg, Status.OK);
          return true;
        }
        
        // With the switch off, messages with an empty source address go on to processing.
        if(check_emptysourceaddr && msg.getSourceAddress().length()==0 ){
        	if (logger.isInfoEnabled())
                logger.info("SKIP " + msg.getType() + " seq " +msg.getSequenceNumber()+ ". REASON: empty Source Address");
            sendResponse(msg, Status.OK);
            return true;
        }
                
        if(check_binary && !msg.getEncoding().isPrintable()){
        	if (logger.isInfoEnabled())
                logger.info("SKIP " + msg.getType() + " FROM " + msg.getSourceAddress() + ". REASON: unsupported encoding: " + msg.getEncoding());
            sendResponse(msg, Status.OK);
            return true;
        }

        // A non-OK status from the traffic controller rejects the message with that same status;
        // an information text, when given, is sent as an answer first, and a failure sending it
        // lands in the outer catch, which answers SYSERR.
        if (trafficController != null) {
          TrafficControllerCheckResponse tr = trafficController.checkMessage(msg);
          if (tr.getSubmitResponseStatus() != Status.OK) {
            if(tr.getInformationSmsText() != null) {
              Message message = msg.getAnswer(tr.getInformationSmsText());
                smppClient.send(message);
              }
              sendResponse(msg, tr.getSubmitResponseStatus());
            return true;
          }
        }
        processRequest(msg);
        return true;
      }catch (Exception e) {
        logger.error("Cannot process request " + msg, e);
        sendResponse(msg, Status.SYSERR);
        return true;
      }
    }else if (pdu.isResponse()) {
      // For a response PDU, MSGORIGREF links to the message it answers; if that message carries a
      // MessageResponseListener under MSGSBLS, the listener gets the response and the MSGLASTATT
      // flag. Responses without these links are consumed silently.
      Message original = (Message)pdu.getAppInfo("MSGORIGREF");
      if (original != null) {
        MessageResponseListener lst = (MessageResponseListener)original.getAppInfo("MSGSBLS");
        if (lst != null)
          lst.responseReceived(original, (mobi.torvarix.smpp.api.pdu.Response)pdu, (Boolean)pdu.getAppInfo("MSGLASTATT"));
      }
      return true;
    }

    return false;
  }

  /**
   * Messages without a connection name get no delivery response; send failures are only logged,
   * never rethrown.
   */
  private void sendResponse(Message msg, Status status) {
    if (msg.getConnectionName() == null)
      return;
    mobi.torvarix.smpp.api.pdu.Response rsp = msg.getResponse(status);
    try {
      smppClient.send(rsp);
    }catch (SmppException e) {
      logger.warn("Exception occured sending delivery response: " + rsp, e);
    }
  }

  /**
   * Logs SmppException instead of throwing it, so a failed reply does not reach handlePDU's SYSERR
   * path.
   */
  private void sendMessage(Message msg) {
    try {
      smppClient.send(msg);
    }catch (SmppException e) {
      logger.warn("Could not send message: " + msg, e);
    }
  }

  public ProcessingQueue getInQueue() {
    return inQueue;
  }

  /**
   * Stops executors, then processors, then the queue last, since executors and extended processors
   * were handed inQueue.
   */
  public void shutdown() {

    for (ReiterationTaskExecutor e : taskExecutors)
      e.stopService();

    for (RequestProcessor rp : processors)
      rp.shutdwon();

    if (inQueue != null)
      inQueue.shutdown();
  }

  /**
   * Fallback processor that answers with the fixed text given at construction; both init methods
   * store only the name and ignore the config.
   */
  static class DefaultRequestProcessor implements RequestProcessor {

    private String message = null;

    private String name = "DefaultRequestProcessor";

    protected DefaultRequestProcessor(String message) {
      this.message = message;
    }

    public void init(String name, String propertiesFile) throws InitializationException {
      this.name = name;
    }

    public void init(String name, Properties config) throws InitializationException {
      this.name = name;
    }

    public Response process(Message request) throws RequestProcessingException {

      Message resp = request.getAnswer(message);
      // For USSD requests the operation decides the reply: a PSSR indication or USSR confirmation
      // is answered with a PSSR response, the latter after a warning, while a USSN confirmation or
      // any other operation gets none. Non-USSD requests always get the text reply.
      if (request.hasUssdServiceOp()) {
        switch (request.getUssdServiceOp()) {
          case PSSRInd:
            resp.setUssdServiceOp(UssdServiceOp.PSSRResp);
            break;
          case USSNConf:
            resp = null;
            break;
          case USSRConf:
            logger.warn("Received USSR conf request. DefaultRequestProcessor could not determine USSD session initiator. Try PSSR resp to close session.");
            resp.setUssdServiceOp(UssdServiceOp.PSSRResp);
            break;
          default:
            logger.warn("DefaultRequestProcessor received unexpected USSD request, USSD operation=" + request.getUssdServiceOp());
            resp = null;
        }
      }
      // A null reply gives a null Response, which processRequest treats as no response; otherwise
      // a one-message Array.
      return resp == null ? null : new Response(Response.Type.Array, resp);
    }

    public String getName() {
      return name;
    }

    public void shutdwon() {
    }
  }

}
