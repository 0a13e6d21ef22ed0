// SMSC stand-in: no SMSC can be had here, so this small SMSC on jsmpp's server side takes its place for trying
// and testing the SME. It is not part of the product.
package smsc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMCharset;

import mobi.torvarix.smpp.api.charset.Gsm7bitCharset;
import mobi.torvarix.smpp.api.types.Status;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jsmpp.bean.BroadcastSm;
import org.jsmpp.bean.CancelBroadcastSm;
import org.jsmpp.bean.CancelSm;
import org.jsmpp.bean.DataCodings;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.QueryBroadcastSm;
import org.jsmpp.bean.QuerySm;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.ReplaceSm;
import org.jsmpp.bean.SubmitMulti;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.NegativeResponseException;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.extra.SessionState;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.BroadcastSmResult;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.QueryBroadcastSmResult;
import org.jsmpp.session.QuerySmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.SubmitMultiResult;
import org.jsmpp.session.SubmitSmResult;
import org.jsmpp.session.connection.ServerConnection;
import org.jsmpp.session.connection.ServerConnectionFactory;
import org.jsmpp.session.connection.socket.ServerSocketConnection;
import org.jsmpp.util.MessageId;

/**
 * A small SMSC for one SME at a time. It accepts binds, answers each submit_sm / data_sm with OK and a message id,
 * prints what it received, and delivers SMS, USSD requests and delivery receipts to the bound SME, printing the
 * deliver_sm_resp status. From a terminal: <code>java smsc.SmscStandIn PORT</code>, then the commands of
 * {@link #HELP}. From tests: {@link #start()}, the deliver methods, {@link #nextSubmit(long)}, {@link #stop()}.
 * <p>
 * USSD dialogs, per subscriber: a request goes as a PSSR indication, or as a USSR confirmation while the SME's last
 * USSD reply to that subscriber was a USSR request; a PSSR response, or no reply, ends the dialog.
 */
public class SmscStandIn implements ServerMessageReceiverListener {

  public static final String HELP = "commands: sms FROM TO TEXT | ussd FROM TO TEXT | ussn FROM TO [TEXT]"
          + " | receipt (for the last submit) | help | quit";

  static final int PSSR_IND = 1, USSR_REQ = 2, PSSR_RESP = 17, USSR_CONF = 18, USSN_CONF = 19;
  private static final short USSD_SERVICE_OP = 0x0501, MESSAGE_PAYLOAD = 0x0424;

  /** A submit_sm or data_sm received from the SME. */
  public static class Submit {
    public final String type, source, destination, text, messageId;
    /** The ussd_service_op value, -1 when absent. */
    public final int ussdOp;
    public final int esmClass, dataCoding;
    /** TLVs by tag, in the order received. */
    public final Map<Short, byte[]> tlvs;

    Submit(String type, String source, String destination, int esmClass, int dataCoding, byte[] sm,
            OptionalParameter[] ops, String messageId) {
      this.type = type;
      this.source = source;
      this.destination = destination;
      this.esmClass = esmClass;
      this.dataCoding = dataCoding;
      this.messageId = messageId;
      tlvs = new LinkedHashMap<Short, byte[]>();
      if (ops != null)
        for (OptionalParameter op : ops) {
          byte[] b = op.serialize();
          tlvs.put(op.tag, Arrays.copyOfRange(b, 4, b.length));
        }
      byte[] u = tlvs.get(USSD_SERVICE_OP);
      ussdOp = u == null || u.length == 0 ? -1 : u[0] & 0xFF;
      if ((sm == null || sm.length == 0) && tlvs.containsKey(MESSAGE_PAYLOAD))
        sm = tlvs.get(MESSAGE_PAYLOAD);
      text = decode(sm == null ? new byte[0] : sm, esmClass, dataCoding);
    }

    public String toString() {
      StringBuilder sb = new StringBuilder("<- ").append(type).append(" from ").append(source).append(" to ")
              .append(destination);
      if (ussdOp >= 0)
        sb.append(" ussd=").append(ussdName(ussdOp));
      sb.append(String.format(" esm=0x%02X dc=0x%02X \"%s\"", esmClass, dataCoding, text));
      if (!tlvs.isEmpty()) {
        sb.append(" tlv");
        for (Map.Entry<Short, byte[]> e : tlvs.entrySet())
          sb.append(String.format(" %04X=", e.getKey())).append(hex(e.getValue()));
      }
      return sb.append(" -> id ").append(messageId).toString();
    }
  }

  private final int requestedPort;
  private ServerSocket socket;
  private SMPPServerSessionListener server;
  private Thread acceptor;
  private volatile boolean running;
  private volatile SMPPServerSession session;
  /**
   * Deliveries wait until this time. jsmpp's client is in state OPEN for a moment after it reads the bind_resp and
   * refuses a deliver_sm then with a bare header, which jsmpp's server side can't read (the delivery would time out).
   */
  private volatile long readyAt;
  private static final long BIND_SETTLE = 200;
  private final Object stateMonitor = new Object();
  private boolean bound;
  private int unbinds;
  private final List<Submit> submits = Collections.synchronizedList(new ArrayList<Submit>());
  private final LinkedBlockingQueue<Submit> fresh = new LinkedBlockingQueue<Submit>();
  private final Set<String> ussrOpen = ConcurrentHashMap.newKeySet();
  private final AtomicInteger ids = new AtomicInteger();

  /** @param port the port to listen on; 0 takes a free one (see {@link #getPort()}) */
  public SmscStandIn(int port) {
    this.requestedPort = port;
  }

  /** Listens and accepts binds on a thread of its own. */
  public void start() throws IOException {
    server = new SMPPServerSessionListener(requestedPort, new ServerConnectionFactory() {
      public ServerConnection listen(int port) throws IOException {
        socket = new ServerSocket(port);
        return new ServerSocketConnection(socket);
      }

      public ServerConnection listen(int port, int timeout) throws IOException {
        return listen(port);
      }

      public ServerConnection listen(int port, int timeout, int backlog) throws IOException {
        return listen(port);
      }
    });
    server.setMessageReceiverListener(this);
    running = true;
    acceptor = new Thread(this::acceptLoop, "smsc-acceptor");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /** The port listened on. */
  public int getPort() {
    return socket.getLocalPort();
  }

  /** Closes the bound session and stops listening. */
  public void stop() {
    running = false;
    try {
      server.close();
    } catch (IOException e) {
      // closing anyway
    }
    SMPPServerSession s = session;
    if (s != null)
      s.unbindAndClose();
  }

  private void acceptLoop() {
    while (running) {
      try {
        SMPPServerSession s = server.accept();
        s.setTransactionTimer(10000);
        s.addSessionStateListener((newState, oldState, src) -> stateChanged(s, newState, oldState));
        BindRequest br = s.waitForBind(5000);
        // Only the latest bound session is kept, so a new bind takes over all deliveries from an
        // earlier one, where a real SMSC serves many bound SMEs at once.
        session = s;
        readyAt = System.currentTimeMillis() + BIND_SETTLE;
        // Every bind is accepted whatever system id, password or bind type it carries; a real SMSC
        // checks the credentials and can refuse the bind with an error status.
        br.accept("smsc");
        System.out.println("bound: system id " + br.getSystemId() + " (" + br.getBindType() + ")");
      } catch (Exception e) {
        if (running)
          System.out.println("bind failed: " + e);
      }
    }
  }

  private void stateChanged(SMPPServerSession s, SessionState newState, SessionState oldState) {
    synchronized (stateMonitor) {
      if (newState.isBound())
        bound = true;
      else if (oldState.isBound()) {
        bound = false;
        if (newState == SessionState.UNBOUND)
          unbinds++;
        System.out.println(newState == SessionState.UNBOUND ? "unbound by the SME" : "connection closed");
      }
      stateMonitor.notifyAll();
    }
  }

  /** Waits until an SME is bound; false on timeout. */
  public boolean waitForBind(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    synchronized (stateMonitor) {
      while (!bound && System.currentTimeMillis() < end)
        stateMonitor.wait(Math.max(1, end - System.currentTimeMillis()));
      return bound;
    }
  }

  /** Waits until the bound SME sends unbind; false on timeout. */
  public boolean waitForUnbind(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    synchronized (stateMonitor) {
      while (unbinds == 0 && System.currentTimeMillis() < end)
        stateMonitor.wait(Math.max(1, end - System.currentTimeMillis()));
      return unbinds > 0;
    }
  }

  // ---------------------------------------------------------------- delivering

  /** Delivers an SMS; returns the deliver_sm_resp command_status, -1 if nothing came back. */
  public int deliverSms(String from, String to, String text) {
    return deliver("sms", from, to, (byte) 0, text, -1);
  }

  /** Delivers a USSD request: a PSSR indication, or a USSR confirmation within a dialog (see the class comment). */
  public int deliverUssd(String from, String to, String text) {
    int op = ussrOpen.remove(from) ? USSR_CONF : PSSR_IND;
    return deliver("ussd", from, to, (byte) 0, text, op);
  }

  /** Delivers a USSN confirmation (the subscriber's answer to a USSD notification). */
  public int deliverUssn(String from, String to, String text) {
    return deliver("ussd", from, to, (byte) 0, text, USSN_CONF);
  }

  /** Delivers a delivery receipt (esm_class 0x04) for a message id, from the subscriber to the SME's address. */
  public int deliverReceipt(String from, String to, String messageId) {
    // The receipt always reports DELIVRD with err 000 and the current minute as both submit and
    // done date, whatever was submitted and whether or not it asked for a receipt; a real SMSC
    // reports the actual outcome and times, and sends receipts only when registered_delivery
    // requests them.
    String now = new SimpleDateFormat("yyMMddHHmm").format(new Date());
    String text = "id:" + messageId + " sub:001 dlvrd:001 submit date:" + now + " done date:" + now
            + " stat:DELIVRD err:000 text:";
    return deliver("receipt", from, to, (byte) 0x04, text, -1);
  }

  private int deliver(String what, String from, String to, byte esmClass, String text, int ussdOp) {
    SMPPServerSession s = session;
    String line = "-> deliver_sm " + what + (ussdOp >= 0 ? " " + ussdName(ussdOp) : "") + " from " + from + " to "
            + to + " \"" + text + "\": ";
    if (s == null || !s.getSessionState().isBound()) {
      System.out.println(line + "no SME bound");
      return -1;
    }
    long wait = readyAt - System.currentTimeMillis();
    if (wait > 0)
      try {
        Thread.sleep(wait);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    boolean gsm = GSMCharset.canRepresent(text);
    byte[] data = gsm ? CharsetUtil.CHARSET_GSM.encode(text) : text.getBytes(StandardCharsets.UTF_16BE);
    OptionalParameter[] ops = ussdOp < 0 ? new OptionalParameter[0]
            : new OptionalParameter[] {new OptionalParameter.Byte(USSD_SERVICE_OP, (byte) ussdOp)};
    int status;
    try {
      s.deliverShortMessage(ussdOp < 0 ? null : "USSD", ton(from), npi(from), addr(from), ton(to), npi(to), addr(to),
              new ESMClass(esmClass), (byte) 0, (byte) 0, new RegisteredDelivery(0),
              DataCodings.newInstance(gsm ? (byte) 0 : (byte) 8), data, ops);
      status = 0;
    } catch (NegativeResponseException e) {
      status = e.getCommandStatus();
    } catch (Exception e) {
      System.out.println(line + "failed: " + e);
      return -1;
    }
    System.out.println(line + String.format("deliver_sm_resp 0x%08X (%s)", status, Status.valueOf(status)));
    return status;
  }

  private static TypeOfNumber ton(String a) {
    return a.startsWith("+") ? TypeOfNumber.INTERNATIONAL : TypeOfNumber.UNKNOWN;
  }

  private static NumberingPlanIndicator npi(String a) {
    return a.startsWith("+") ? NumberingPlanIndicator.ISDN : NumberingPlanIndicator.UNKNOWN;
  }

  private static String addr(String a) {
    return a.startsWith("+") ? a.substring(1) : a;
  }

  // ---------------------------------------------------------------- receiving

  /** The next submit received and not yet taken by this method; null on timeout. */
  public Submit nextSubmit(long millis) throws InterruptedException {
    return fresh.poll(millis, TimeUnit.MILLISECONDS);
  }

  /** All submits received so far. */
  public List<Submit> getSubmits() {
    synchronized (submits) {
      return new ArrayList<Submit>(submits);
    }
  }

  private String received(String type, byte srcTon, String src, byte dstTon, String dst, byte esmClass, byte dc,
          byte[] sm, OptionalParameter[] ops) {
    // Message ids are a decimal counter that starts at 1 in each run, so the ids of two runs can
    // collide; the submitted message goes nowhere after it is recorded.
    String id = Integer.toString(ids.incrementAndGet());
    Submit r = new Submit(type, (srcTon == 1 ? "+" : "") + src, (dstTon == 1 ? "+" : "") + dst, esmClass & 0xFF,
            dc & 0xFF, sm, ops, id);
    if (r.ussdOp == USSR_REQ)
      ussrOpen.add(r.destination);
    else if (r.ussdOp == PSSR_RESP)
      ussrOpen.remove(r.destination);
    System.out.println(r);
    submits.add(r);
    fresh.add(r);
    return id;
  }

  public SubmitSmResult onAcceptSubmitSm(SubmitSm sm, SMPPServerSession source) throws ProcessRequestException {
    String id = received("submit_sm", sm.getSourceAddrTon(), sm.getSourceAddr(), sm.getDestAddrTon(),
            sm.getDestAddress(), sm.getEsmClass(), sm.getDataCoding(), sm.getShortMessage(), sm.getOptionalParameters());
    try {
      // The OK result does not depend on the addresses, the data coding or the content, and
      // nothing is ever routed on; a real SMSC can reject a submit or fail to deliver it.
      return new SubmitSmResult(new MessageId(id), new OptionalParameter[0]);
    } catch (Exception e) {
      throw new ProcessRequestException(e.getMessage(), Status.SYSERR.getStatus());
    }
  }

  public DataSmResult onAcceptDataSm(DataSm sm, Session source) throws ProcessRequestException {
    String id = received("data_sm", sm.getSourceAddrTon(), sm.getSourceAddr(), sm.getDestAddrTon(),
            sm.getDestAddress(), sm.getEsmClass(), sm.getDataCoding(), null, sm.getOptionalParameters());
    try {
      return new DataSmResult(new MessageId(id), new OptionalParameter[0]);
    } catch (Exception e) {
      throw new ProcessRequestException(e.getMessage(), Status.SYSERR.getStatus());
    }
  }

  private static ProcessRequestException unsupported(String what) {
    // The seven operations below are refused with ESME_RINVCMDID instead of being processed; SMPP
    // defines them, and a real SMSC may carry them out.
    return new ProcessRequestException(what + " is not supported by the SMSC stand-in", Status.INVCMDID.getStatus());
  }

  public SubmitMultiResult onAcceptSubmitMulti(SubmitMulti m, SMPPServerSession s) throws ProcessRequestException {
    throw unsupported("submit_multi");
  }

  public QuerySmResult onAcceptQuerySm(QuerySm q, SMPPServerSession s) throws ProcessRequestException {
    throw unsupported("query_sm");
  }

  public void onAcceptReplaceSm(ReplaceSm r, SMPPServerSession s) throws ProcessRequestException {
    throw unsupported("replace_sm");
  }

  public void onAcceptCancelSm(CancelSm c, SMPPServerSession s) throws ProcessRequestException {
    throw unsupported("cancel_sm");
  }

  public BroadcastSmResult onAcceptBroadcastSm(BroadcastSm b, SMPPServerSession s) throws ProcessRequestException {
    throw unsupported("broadcast_sm");
  }

  public void onAcceptCancelBroadcastSm(CancelBroadcastSm c, SMPPServerSession s) throws ProcessRequestException {
    throw unsupported("cancel_broadcast_sm");
  }

  public QueryBroadcastSmResult onAcceptQueryBroadcastSm(QueryBroadcastSm q, SMPPServerSession s)
          throws ProcessRequestException {
    throw unsupported("query_broadcast_sm");
  }

  // ---------------------------------------------------------------- text

  private static String decode(byte[] sm, int esmClass, int dc) {
    String udh = "";
    if ((esmClass & 0x40) != 0 && sm.length > 0 && (sm[0] & 0xFF) < sm.length) {
      int hl = (sm[0] & 0xFF) + 1;
      udh = "[udh " + hex(Arrays.copyOf(sm, hl)) + "] ";
      sm = Arrays.copyOfRange(sm, hl, sm.length);
    }
    switch (dc) {
      // Data coding 0 is read as GSM 7-bit through the SME's own charset, and only codings 0, 1, 3
      // and 8 are decoded; any other coding is printed as hex.
      case 0x00: return udh + new String(sm, Charset.forName(Gsm7bitCharset.NAME));
      case 0x01: return udh + new String(sm, StandardCharsets.US_ASCII);
      case 0x03: return udh + new String(sm, StandardCharsets.ISO_8859_1);
      case 0x08: return udh + new String(sm, StandardCharsets.UTF_16BE);
      default: return udh + "<" + hex(sm) + ">";
    }
  }

  static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b)
      sb.append(String.format("%02X", x & 0xFF));
    return sb.toString();
  }

  static String ussdName(int op) {
    switch (op) {
      case 0: return "PSSDInd";
      case PSSR_IND: return "PSSRInd";
      case USSR_REQ: return "USSRReq";
      case 3: return "USSNReq";
      case 16: return "PSSDResp";
      case PSSR_RESP: return "PSSRResp";
      case USSR_CONF: return "USSRConf";
      case USSN_CONF: return "USSNConf";
      default: return Integer.toString(op);
    }
  }

  // ---------------------------------------------------------------- terminal

  /** Runs one typed command; false for quit. */
  boolean command(String line) {
    String[] w = line.trim().split("\\s+", 4);
    String cmd = w[0].toLowerCase();
    String text = w.length > 3 ? w[3] : "";
    if (cmd.equals("sms") && w.length >= 3)
      deliverSms(w[1], w[2], text);
    else if (cmd.equals("ussd") && w.length >= 3)
      deliverUssd(w[1], w[2], text);
    else if (cmd.equals("ussn") && w.length >= 3)
      deliverUssn(w[1], w[2], text);
    else if (cmd.equals("receipt")) {
      List<Submit> all = getSubmits();
      if (all.isEmpty())
        System.out.println("no submit received yet");
      else {
        Submit last = all.get(all.size() - 1);
        deliverReceipt(last.destination, last.source, last.messageId);
      }
    } else if (cmd.equals("quit") || cmd.equals("exit"))
      return false;
    else if (cmd.length() > 0)
      System.out.println(HELP);
    return true;
  }

  /** <code>java smsc.SmscStandIn PORT</code>: listens on PORT and reads commands from standard input. */
  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Use: java smsc.SmscStandIn <port>");
      System.exit(1);
    }
    if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
      BasicConfigurator.configure();
      Logger.getRootLogger().setLevel(Level.WARN);
    }
    SmscStandIn smsc = new SmscStandIn(Integer.parseInt(args[0]));
    smsc.start();
    System.out.println("SMSC stand-in listening on port " + smsc.getPort() + ". " + HELP);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null && smsc.command(line))
      ;
    smsc.stop();
  }
}
