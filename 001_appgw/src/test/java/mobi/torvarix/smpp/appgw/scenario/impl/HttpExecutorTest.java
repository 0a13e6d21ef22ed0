/*
 * Runs the features demo's web page against a local HTTP backend on a loopback address and a free
 * port. Setup rewrites the web executor's url in a copied features-execs.xml to that backend,
 * starts the gateway on the copy, and opens the features dialog. Each test sets what the backend
 * answers through volatile fields, which the server's handler thread reads. It then sends "7" and
 * checks the reply text, the USSD op, and the form the backend received. A normal answer keeps the
 * dialog open, and a close.session header or any failure ends it.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import static mobi.torvarix.smpp.appgw.Gateway.ABONENT;
import static mobi.torvarix.smpp.appgw.Gateway.reply;
import static mobi.torvarix.smpp.appgw.Gateway.text;
import static mobi.torvarix.smpp.appgw.Gateway.ussd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.appgw.Gateway;
import mobi.torvarix.smpp.appgw.ScenarioRequestProcessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The features demo's web page (7) against a backend on the JDK's HTTP server; the test points
 * the web executor's url at it in a copy of the repository.
 */
class HttpExecutorTest {

  private ScenarioRequestProcessor gateway;
  private HttpServer backend;
  /**
   * Set when a test stops the backend itself, so stop() does not stop it again.
   */
  private boolean stopped;
  /** What the backend answers, and the form it got last. */
  private volatile int status = 200;
  private volatile String type = "text/plain; charset=UTF-8";
  private volatile String body = "Hi from the web.\n0 Menu";
  /**
   * When null, no close.session header is sent.
   */
  private volatile String close;
  private volatile Map<String, String> form;

  @BeforeEach
  void start(@TempDir Path dir) throws Exception {
    // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
    backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    backend.createContext("/features", this::answer);
    backend.start();
    Properties config = Gateway.configOnCopy(dir);
    Path execs = dir.resolve("features-execs.xml");
    // Built from the address actually bound, so it carries the picked port in place of the shipped
    // localhost:8090 url.
    String url = "http://" + backend.getAddress().getHostString() + ':' + backend.getAddress().getPort() + "/features";
    Files.writeString(execs, Files.readString(execs).replace("http://localhost:8090/features", url));
    gateway = Gateway.start(config);
    // Opens the features dialog so that each test's first "7" is read as a menu choice.
    gateway.process(ussd(ABONENT, Gateway.FEATURES, UssdServiceOp.PSSRInd, "*200#"));
  }

  private void answer(HttpExchange exchange) throws java.io.IOException {
    Map<String, String> fields = new HashMap<String, String>();
    // Reads the body as a URL-encoded form: pairs split at "&", each split at its first "=" only,
    // with just the value decoded.
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      String[] kv = pair.split("=", 2);
      fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    form = fields;
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    if (close != null)
      exchange.getResponseHeaders().set("close.session", close);
    // A length of -1 tells the JDK server there is no body, which is how an empty body is
    // answered.
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }

  @AfterEach
  void stop() {
    // The gateway is shut down before the backend is stopped.
    gateway.shutdwon();
    if (!stopped)
      backend.stop(0);
  }

  private Message say(String text) throws Exception {
    return reply(gateway.process(ussd(ABONENT, Gateway.FEATURES, UssdServiceOp.USSRConf, text)));
  }

  @Test
  void backendAnswerIsTheReply() throws Exception {
    Message web = say("7");
    assertEquals("Hi from the web.\n0 Menu", web.getMessage());
    assertEquals(UssdServiceOp.USSRReq, web.getUssdServiceOp());
    // Map.of equality requires exactly these five fields, with pageID WEB.
    assertEquals(Map.of("address", Gateway.FEATURES, "abonent", ABONENT, "scenarioID", "features", "pageID", "WEB",
        "question", "11"), form);
    // Answering "0" after the web page returns to the features menu.
    assertTrue(say("0").getMessage().startsWith(NavigationTest.MENU));
  }

  @Test
  void closeSessionHeaderEndsTheDialog() throws Exception {
    close = "yes";
    body = "Bye from the web.";
    Message web = say("7");
    assertEquals("Bye from the web.", web.getMessage());
    // PSSRResp closes the dialog, so the next "0" finds no session.
    assertEquals(UssdServiceOp.PSSRResp, web.getUssdServiceOp());
    assertEquals("The dialog has ended. Please start again.", say("0").getMessage());
  }

  /** status 0: the backend is down. */
  @ParameterizedTest
  @CsvSource({
      "0, text/plain, x, The service can not be reached. Please try again later.",
      "500, text/plain, x, The service failed. Please try again later.",
      "200, text/html, x, The service answered in a wrong format.",
      "200, text/plain, '', The service answered nothing."})
  void failingBackendGivesItsErrorText(int status, String type, String body, String error) throws Exception {
    if (status == 0) {
      // With the backend stopped, the request to it fails before any answer.
      backend.stop(0);
      stopped = true;
    }
    this.status = status;
    this.type = type;
    // The '' row gives an empty body, which answer() sends with no body at all.
    this.body = body;
    Message web = say("7");
    assertEquals(error, web.getMessage());
    // Each failure text also ends the dialog.
    assertEquals(UssdServiceOp.PSSRResp, web.getUssdServiceOp());
  }
}
