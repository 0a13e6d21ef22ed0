package mobi.torvarix.smpp.appgw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.sme.RequestProcessor;
import mobi.torvarix.smpp.sme.Response;
import mobi.torvarix.smpp.sme.Sme;
import mobi.torvarix.smpp.sme.util.RegionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import smsc.SmscStandIn;

/**
 * The SME's jobs on the database, run by the SME as the README starts it (the gateway mounted,
 * the shipped task settings from conf/) against the SMSC stand-in, checked there and in the tables.
 */
class SmeJobsTest {

  private Database db;
  private SmscStandIn smsc;
  private Sme sme;

  @AfterEach
  void stop() throws Exception {
    if (sme != null)
      sme.shutdown();
    if (smsc != null)
      smsc.stop();
    if (db != null)
      db.close();
  }

  /** Tells each request its region: "region N". */
  public static class RegionEcho implements RequestProcessor {
    private String name;

    public void init(String name, Properties config) {
      this.name = name;
    }

    public void init(String name, String configFileName) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public Response process(Message request) {
      return new Response(Response.Type.Array, request.getAnswer("region " + request.getAppInfo("region")));
    }

    public void shutdwon() {
    }
  }

  /**
   * Starts the SME on the database db, with the shipped gateway and tasks and the settings given as
   * name, value pairs, and waits for its bind.
   */
  private void start(String... settings) throws Exception {
    smsc = new SmscStandIn(0);
    smsc.start();
    // Without a config file of its own the gateway takes the SME's settings: they start as its own.
    Properties config = db.sme(Gateway.config());
    config.setProperty("request.processor.selector.type", "DESTINATION_ADDRESS");
    config.setProperty("request.processor.appgw", ScenarioRequestProcessor.class.getName());
    config.setProperty("request.processor.appgw.masks", "100,1000,300,400,4000");
    config.setProperty("request.processor.region", RegionEcho.class.getName());
    config.setProperty("request.processor.region.masks", "500");
    config.setProperty("smpp.connector.smsc1.host", "localhost");
    config.setProperty("smpp.connector.smsc1.port", String.valueOf(smsc.getPort()));
    config.setProperty("smpp.connector.smsc1.system.id", "sme");
    config.setProperty("smpp.connector.smsc1.password", "secret");
    config.setProperty("smpp.connector.smsc1.masks", "*");
    config.setProperty("reiteration.task.class.welcome", "mobi.torvarix.smpp.appgw.scenario.impl.WelcomeSmsSender");
    config.setProperty("reiteration.task.config.file.welcome", "welcome-sms-sender.properties");
    config.setProperty("reiteration.task.class.broadcast", "mobi.torvarix.smpp.sme.network.Informer");
    config.setProperty("reiteration.task.config.file.broadcast", "broadcast.properties");
    config.setProperty("region.manager.enabled", "true");
    for (int i = 0; i < settings.length; i += 2) config.setProperty(settings[i], settings[i + 1]);
    // The region manager is made once per JVM; each test starts the program anew.
    Field instance = RegionManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    sme = new Sme(config);
    assertTrue(smsc.waitForBind(10000));
  }

  /** The texts of the next n submits, by destination. */
  private Map<String, String> submits(int n) throws Exception {
    Map<String, String> texts = new HashMap<String, String>();
    for (int i = 0; i < n; i++) {
      SmscStandIn.Submit s = smsc.nextSubmit(5000);
      assertNotNull(s, "submit " + (i + 1) + " of " + n);
      texts.put(s.destination, s.source + ": " + s.text);
    }
    return texts;
  }

  /** Polls a query until it gives the rows expected (the tasks run on threads of their own). */
  private void assertRows(List<List<Object>> expected, String sql) throws Exception {
    List<List<Object>> rows = db.rows(sql);
    for (int i = 0; i < 50 && !rows.equals(expected); i++) {
      Thread.sleep(100);
      rows = db.rows(sql);
    }
    assertEquals(expected, rows);
  }

  @Test
  void queuedSmsWhoseTimeHasComeIsSentAndDeleted() throws Exception {
    db = new Database();
    long now = System.currentTimeMillis();
    // As the welcome page and the demo's news by SMS queue them.
    db.update("insert into sms_queue(abonent, source, connection_name, send_time, body) values ('79001234567', '400', 'smsc1', ?, 'Welcome!')",
        new Timestamp(now));
    db.update("insert into sms_queue(abonent, source, connection_name, send_time, body) values ('79000000002', '1000', null, ?, 'News.')",
        new Timestamp(now - 1000));
    db.update("insert into sms_queue(abonent, source, connection_name, send_time, body) values ('79000000003', '400', 'smsc1', ?, 'Later.')",
        new Timestamp(now + 3600000));
    start();

    assertEquals(Map.of("79001234567", "400: Welcome!", "79000000002", "1000: News."), submits(2));
    assertRows(List.of(List.of("Later.")), "select body from sms_queue");
  }

  @Test
  void broadcastGoesToEveryPhoneInItsLanguageThenIsDeletedAndRecorded() throws Exception {
    db = new Database();
    db.update("insert into inform_messages values (1, 'UTF-8', ?, ?)", "Good news".getBytes(StandardCharsets.UTF_8),
        "Хорошие новости".getBytes(StandardCharsets.UTF_8));
    db.update("insert into inform_phones values ('+79000000001', 1), ('+79000000002', 0)");
    start();

    assertEquals(Map.of("+79000000001", "1000: Хорошие новости", "+79000000002", "1000: Good news"), submits(2));
    assertRows(List.of(), "select id from inform_messages");
    List<List<Object>> dispatches = db.rows("select started, stopped from inform_dispatches");
    assertEquals(1, dispatches.size());
    assertTrue(String.valueOf(dispatches.get(0).get(0)).matches("\\d{12}"), dispatches.toString());
  }

  @Test
  void requestCarriesRegionOfLongestMatchingMask() throws Exception {
    db = new Database();
    db.update("insert into region_masks values (7, '7913'), (5, '79')");
    start();

    assertEquals(0, smsc.deliverSms("+79131234567", "500", "where am I?"));
    assertEquals(0, smsc.deliverSms("+79001234567", "500", "where am I?"));
    assertEquals(0, smsc.deliverSms("+12025550100", "500", "where am I?"));
    assertEquals(Map.of("+79131234567", "500: region 7", "+79001234567", "500: region 5", "+12025550100", "500: region 0"), submits(3));
  }

  @Test
  void cachedMasksGiveRegionOfLongestMatchingMask() throws Exception {
    db = new Database();
    db.update("insert into region_masks values (5, '79'), (7, '7913')");
    start("region.manager.init.masks", "true");

    assertEquals(0, smsc.deliverSms("+79131234567", "500", "where am I?"));
    assertEquals("500: region 7", submits(1).get("+79131234567"));
  }
}
