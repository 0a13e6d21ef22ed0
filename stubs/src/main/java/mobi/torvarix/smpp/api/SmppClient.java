// Stand-in for the maker's library mobi.torvarix.smpp.api, which can't be had: the multi-connection SMPP client (on jsmpp).
package mobi.torvarix.smpp.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mobi.torvarix.smpp.api.pdu.DeliverSM;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.PDU;
import mobi.torvarix.smpp.api.pdu.Response;
import mobi.torvarix.smpp.api.pdu.data.Address;
import mobi.torvarix.smpp.api.pdu.data.InvalidAddressFormatException;
import mobi.torvarix.smpp.api.types.Status;
import mobi.torvarix.smpp.api.types.Tag;
import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;
import org.jsmpp.bean.AlertNotification;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.DataCodings;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.DeliverSm;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.NegativeResponseException;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.extra.SessionState;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.MessageReceiverListener;
import org.jsmpp.session.SMPPSession;
import org.jsmpp.session.SubmitSmResult;
import org.jsmpp.util.MessageId;

/**
 * SMPP client with one transceiver connection per configured connector, on jsmpp. Connectors are read from the
 * global config: every key <code>smpp.connector.&lt;name&gt;.host</code> defines one (the other keys are listed in
 * the README). Other keys under <code>smpp.connector.&lt;name&gt;.</code> (such as <code>.slicer</code>) belong to
 * the application.
 * <ul>
 * <li>Incoming deliver_sm / data_sm become {@link DeliverSM}s with the connector's name (and appInfo "operator") and
 * go to the {@link PDUListener}. jsmpp answers when its callback returns, so the callback waits until the
 * application sends the response with {@link #send(PDU)}; its status goes to the SMSC (RX_T_APPN if none comes in
 * time).</li>
 * <li>{@link #send(PDU)} with a Message routes it (connection name, else destination masks) and submits it on the
 * connector's sender thread; the submit_sm_resp goes to the listener as a {@link Response} with appInfo MSGORIGREF
 * (the original) and MSGLASTATT (TRUE: no retries). Then the "nextInSeq" link, if any, is sent the same way.</li>
 * <li>Each connector is kept bound by its own thread: enquire_link on inactivity, rebind after a loss unless the
 * state listener's isReconnectRequired() says no.</li>
 * </ul>
 */
public class SmppClient {

  static Logger logger = Logger.getLogger(SmppClient.class);

  private static final String PREFIX = "smpp.connector.";

  private final PDUListener listener;
  private volatile SmppSessionStateListener stateListener;
  private final Map<String, Connector> connectors = new LinkedHashMap<String, Connector>();
  private final MaskMap<Connector> routes = new MaskMap<Connector>();
  /** Incoming requests waiting for the application's status, by client-level id. */
  private final ConcurrentHashMap<Integer, CompletableFuture<Integer>> pending = new ConcurrentHashMap<Integer, CompletableFuture<Integer>>();
  private volatile boolean running = false;

  /** Reads the connectors; does not connect yet. */
  public SmppClient(Properties config, PDUListener listener) throws SmppException {
    this.listener = listener;
    TreeSet<String> names = new TreeSet<String>();
    for (String key : config.stringPropertyNames())
      if (key.startsWith(PREFIX) && key.endsWith(".host") && key.indexOf('.', PREFIX.length()) == key.length() - 5)
        names.add(key.substring(PREFIX.length(), key.length() - 5));
    if (names.isEmpty())
      throw new SmppException("No connector configured (smpp.connector.<name>.host)");
    for (String name : names) {
      Connector c = new Connector(name, config);
      connectors.put(name, c);
      StringTokenizer st = new StringTokenizer(config.getProperty(PREFIX + name + ".masks", ""), ",");
      while (st.hasMoreTokens()) {
        String mask = st.nextToken().trim();
        try {
          routes.put(new Address(mask), c);
        } catch (InvalidAddressFormatException e) {
          throw new SmppException("Connector " + name + ": bad mask " + mask, e);
        }
      }
      logger.info("Connector " + name + ": " + c.host + ":" + c.port + " system id " + c.systemId);
    }
  }

  /** Starts connecting and binding all connectors. */
  public void start() {
    running = true;
    for (Connector c : connectors.values())
      c.thread.start();
  }

  /**
   * Answers the requests still waiting with RX_T_APPN, lets the queued submits go out, then unbinds and closes all
   * connections.
   */
  public void shutdown() {
    logger.info("SmppClient shutting down");
    running = false;
    for (CompletableFuture<Integer> f : pending.values())
      f.complete(Status.RX_T_APPN.getStatus());
    for (Connector c : connectors.values())
      c.sender.shutdown();
    for (Connector c : connectors.values())
      c.stop();
  }

  public void setStateListener(SmppSessionStateListener stateListener) {
    this.stateListener = stateListener;
  }

  /**
   * Sends a response to an incoming request (its status goes to the SMSC) or submits a message (and then the rest of
   * its "nextInSeq" chain). Does not wait for the submit.
   * @throws SmppException if no connector routes the message or its connector is shut down
   */
  public void send(PDU pdu) throws SmppException {
    if (pdu.isResponse()) {
      CompletableFuture<Integer> f = pending.get(pdu.getSequenceNum());
      if (f == null || !f.complete(((Response) pdu).getCommandStatus()))
        logger.warn("No request waits for " + pdu + " (answered already or too late)");
      return;
    }
    if (!pdu.isMessage())
      throw new SmppException("Cannot send " + pdu.getType());
    Message msg = (Message) pdu;
    Connector c = route(msg);
    if (c == null)
      throw new SmppException("No connector for " + msg.toInfoString());
    c.submitLater(msg);
  }

  /** The connector a message goes through: its connection name if set and known, else by destination mask; null if none. */
  public String lookupConnection(Message msg) {
    Connector c = route(msg);
    return c == null ? null : c.name;
  }

  private Connector route(Message msg) {
    String name = msg.getConnectionName();
    if (name != null && connectors.containsKey(name))
      return connectors.get(name);
    return routes.get(msg.getDestinationAddress());
  }

  /** One connector: its session, the thread that keeps it bound and the thread that submits in order. */
  private class Connector implements Session, Runnable, MessageReceiverListener {

    final String name;
    final String host;
    final int port;
    final String systemId;
    final String password;
    final String operator;
    final int enquireInterval;
    final long reconnectInterval;
    final long responseTimeout;
    final long answerTimeout;
    final int receiveThreads;
    final Thread thread;
    final ExecutorService sender;
    final Object monitor = new Object();
    volatile SMPPSession session;

    Connector(String name, Properties config) {
      String p = PREFIX + name + ".";
      this.name = name;
      host = config.getProperty(p + "host").trim();
      port = PropertyUtils.getIntProperty(config, p + "port", 2775);
      systemId = config.getProperty(p + "system.id", "sme");
      password = config.getProperty(p + "password", "");
      operator = config.getProperty(p + "operator");
      enquireInterval = PropertyUtils.getIntProperty(config, p + "enquire.interval", 30000);
      reconnectInterval = PropertyUtils.getLongProperty(config, p + "reconnect.interval", 10000L);
      responseTimeout = PropertyUtils.getLongProperty(config, p + "response.timeout", 10000L);
      answerTimeout = PropertyUtils.getLongProperty(config, p + "answer.timeout", 5000L);
      receiveThreads = PropertyUtils.getIntProperty(config, p + "receive.threads", 20);
      thread = new Thread(this, "smpp-" + name);
      sender = Executors.newSingleThreadExecutor(r -> new Thread(r, "smpp-" + name + "-sender"));
    }

    public String getName() {
      return name;
    }

    /** Keeps the session bound while the client runs, then unbinds it. */
    public void run() {
      keepBound();
      SMPPSession s = session;
      if (s != null) {
        // jsmpp may drop an unbind_resp that comes with the SMSC's close; don't wait the full timeout for it.
        s.setTransactionTimer(Math.min(responseTimeout, 1000));
        s.unbindAndClose();
      }
    }

    private void keepBound() {
      while (running) {
        SMPPSession s = session;
        if (s == null || s.getSessionState() == SessionState.CLOSED) {
          if (s != null) {
            SmppSessionStateListener l = stateListener;
            if (l != null && !l.isReconnectRequired()) {
              logger.warn("Connector " + name + ": connection lost, no reconnect wanted");
              return;
            }
            logger.info("Connector " + name + ": connection lost, binding again");
          }
          session = bind();
        }
        synchronized (monitor) {
          try {
            if (running)
              monitor.wait(reconnectInterval);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }

    private SMPPSession bind() {
      SMPPSession s = new SMPPSession();
      s.setEnquireLinkTimer(enquireInterval);
      s.setTransactionTimer(responseTimeout);
      s.setPduProcessorDegree(receiveThreads);
      s.setMessageReceiverListener(this);
      s.addSessionStateListener((newState, oldState, source) -> stateChanged(newState, oldState));
      try {
        s.connectAndBind(host, port, new BindParameter(BindType.BIND_TRX, systemId, password, null,
                TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, null), responseTimeout);
        return s;
      } catch (IOException e) {
        logger.warn("Connector " + name + ": bind to " + host + ":" + port + " failed: " + e.getMessage());
        return null;
      }
    }

    private void stateChanged(SessionState newState, SessionState oldState) {
      SmppSessionStateListener l = stateListener;
      if (oldState.isBound() && !newState.isBound()) {
        logger.info("Connector " + name + ": unbound");
        if (l != null)
          l.sessionUnbound(this);
      }
      if (newState == SessionState.OPEN && oldState == SessionState.CLOSED && l != null)
        l.sessionConnected(this);
      if (newState.isBound() && !oldState.isBound()) {
        logger.info("Connector " + name + ": bound to " + host + ":" + port);
        if (l != null)
          l.sessionBound(this);
      }
      if (newState == SessionState.CLOSED) {
        if (l != null)
          l.sessionDisconnected(this);
        synchronized (monitor) {
          monitor.notifyAll();
        }
      }
    }

    /** Waits for the queued submits, then for the thread to unbind (after a bind in progress, if any). */
    void stop() {
      try {
        sender.awaitTermination(responseTimeout + 1000, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      synchronized (monitor) {
        monitor.notifyAll();
      }
      try {
        thread.join(3 * responseTimeout);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    // ------------------------------------------------------------ outgoing

    void submitLater(Message msg) throws SmppException {
      try {
        sender.execute(() -> submit(msg));
      } catch (RejectedExecutionException e) {
        throw new SmppException("Connector " + name + " is shut down: cannot send " + msg.toInfoString());
      }
    }

    /** On the sender thread: submits, hands the response to the listener, then sends the next link. */
    private void submit(Message msg) {
      if (msg.getConnectionName() == null)
        msg.setConnectionName(name);
      Response rsp = msg.getResponse(Status.OK);
      try {
        SMPPSession s = session;
        // A message handed over before the first bind (the SME starts its tasks before the client) waits for it.
        for (long end = System.currentTimeMillis() + responseTimeout; s == null && System.currentTimeMillis() < end; s = session)
          Thread.sleep(50);
        if (s == null)
          throw new IOException("not bound");
        List<OptionalParameter> tlvs = new ArrayList<OptionalParameter>();
        for (Map.Entry<Short, byte[]> e : msg.getTLVs().entrySet())
          tlvs.add(new OptionalParameter.OctetString(e.getKey(), e.getValue()));
        byte[] sm = msg.getShortMessage();
        if (sm.length > 254) {
          tlvs.add(new OptionalParameter.OctetString(Tag.message_payload.getTag(), sm));
          sm = new byte[0];
        }
        Address src = msg.getSourceAddress();
        Address dst = msg.getDestinationAddress();
        SubmitSmResult r = s.submitShortMessage(null,
                TypeOfNumber.valueOf((byte) src.getTon()), NumberingPlanIndicator.valueOf((byte) src.getNpi()), src.getAddress(),
                TypeOfNumber.valueOf((byte) dst.getTon()), NumberingPlanIndicator.valueOf((byte) dst.getNpi()), dst.getAddress(),
                new ESMClass(msg.getEsmClass()), msg.getProtocolId(), (byte) 0,
                msg.getScheduleDeliveryTime(), msg.getValidityPeriod(), new RegisteredDelivery(msg.getRegisteredDelivery()),
                (byte) 0, DataCodings.newInstance(msg.getDataCoding()), (byte) 0, sm,
                tlvs.toArray(new OptionalParameter[0]));
        rsp.setMessageId(r.getMessageId());
        logger.info("Connector " + name + ": submitted " + msg.toInfoString() + " id " + r.getMessageId());
      } catch (NegativeResponseException e) {
        rsp.setCommandStatus(e.getCommandStatus());
        logger.warn("Connector " + name + ": submit refused with " + rsp.getStatus() + ": " + msg.toInfoString());
      } catch (Exception e) {
        rsp.setCommandStatus(Status.SYSERR.getStatus());
        logger.error("Connector " + name + ": could not submit " + msg.toInfoString() + ": " + e);
      }
      rsp.setAppInfo("MSGORIGREF", msg);
      rsp.setAppInfo("MSGLASTATT", Boolean.TRUE);
      try {
        listener.handlePDU(rsp);
      } catch (Throwable t) {
        logger.error("Listener failed on " + rsp, t);
      }
      Message next = (Message) msg.getAppInfo("nextInSeq");
      if (next != null) {
        Connector c = route(next);
        try {
          (c == null ? this : c).submitLater(next);
        } catch (SmppException e) {
          logger.error(e.getMessage());
        }
      }
    }

    // ------------------------------------------------------------ incoming

    public void onAcceptDeliverSm(DeliverSm d) throws ProcessRequestException {
      DeliverSM m = toMessage(false, d.getSourceAddrTon(), d.getSourceAddrNpi(), d.getSourceAddr(), d.getDestAddrTon(),
              d.getDestAddrNpi(), d.getDestAddress(), d.getEsmClass(), d.getDataCoding(), d.getOptionalParameters());
      m.setProtocolId(d.getProtocolId());
      m.setRegisteredDelivery(d.getRegisteredDelivery());
      m.setShortMessage(d.getShortMessage());
      answer(m);
    }

    public DataSmResult onAcceptDataSm(DataSm d, org.jsmpp.session.Session source) throws ProcessRequestException {
      DeliverSM m = toMessage(true, d.getSourceAddrTon(), d.getSourceAddrNpi(), d.getSourceAddr(), d.getDestAddrTon(),
              d.getDestAddrNpi(), d.getDestAddress(), d.getEsmClass(), d.getDataCoding(), d.getOptionalParameters());
      m.setRegisteredDelivery(d.getRegisteredDelivery());
      answer(m);
      try {
        return new DataSmResult(new MessageId(Integer.toString(m.getSequenceNum())), new OptionalParameter[0]);
      } catch (Exception e) {
        throw new ProcessRequestException(e.getMessage(), Status.SYSERR.getStatus());
      }
    }

    public void onAcceptAlertNotification(AlertNotification alertNotification) {
      logger.info("Connector " + name + ": alert_notification ignored");
    }

    private DeliverSM toMessage(boolean dataSm, byte srcTon, byte srcNpi, String src, byte dstTon, byte dstNpi,
            String dst, byte esmClass, byte dataCoding, OptionalParameter[] ops) {
      DeliverSM m = new DeliverSM(dataSm);
      m.setConnectionName(name);
      m.setSourceAddress(new Address(srcTon & 0xFF, srcNpi & 0xFF, src == null ? "" : src));
      m.setDestinationAddress(new Address(dstTon & 0xFF, dstNpi & 0xFF, dst == null ? "" : dst));
      m.setEsmClass(esmClass);
      m.setDataCoding(dataCoding);
      if (ops != null)
        for (OptionalParameter op : ops) {
          byte[] b = op.serialize();
          m.setTLV(op.tag, Arrays.copyOfRange(b, 4, b.length));
        }
      if (operator != null)
        m.setAppInfo("operator", operator);
      return m;
    }

    /** Hands the message to the listener and waits for its response; a non-OK status is thrown to jsmpp. */
    private void answer(DeliverSM m) throws ProcessRequestException {
      logger.info("Connector " + name + ": received " + m.toInfoString());
      CompletableFuture<Integer> f = new CompletableFuture<Integer>();
      pending.put(m.getSequenceNum(), f);
      int status;
      try {
        listener.handlePDU(m);
        status = f.get(answerTimeout, TimeUnit.MILLISECONDS);
      } catch (TimeoutException e) {
        logger.warn("Connector " + name + ": no answer in " + answerTimeout + " ms to " + m.toInfoString());
        status = Status.RX_T_APPN.getStatus();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        status = Status.RX_T_APPN.getStatus();
      } catch (Exception e) {
        logger.error("Connector " + name + ": could not hand on " + m.toInfoString(), e);
        status = Status.SYSERR.getStatus();
      } finally {
        pending.remove(m.getSequenceNum());
      }
      if (status != Status.OK.getStatus())
        throw new ProcessRequestException("Answered with " + Status.valueOf(status), status);
    }
  }
}
