/*
 * Drives the started gateway through USSD dialogs on the shipped scenarios and then reads what its
 * jobs wrote into the H2 tables of a fresh Database. The checks cover survey results and page
 * scores, subscriptions, first visits, the SMS queue, session tracking and banner requests. Each
 * test builds its own processor, most through start. stop shuts the processor down before closing
 * the database. Times are accepted within a minute of now, because the jobs take them from the
 * running clock.
 */
package mobi.torvarix.smpp.appgw;

import static mobi.torvarix.smpp.appgw.Gateway.ABONENT;
import static mobi.torvarix.smpp.appgw.Gateway.text;
import static mobi.torvarix.smpp.appgw.Gateway.ussd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.sme.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway's jobs that keep data in the database, on the shipped scenarios and settings with a
 * fresh database of the shipped schema, checked in its tables.
 */
class DatabaseJobsTest {

  /** The subscriber as the jobs store him: Address.getAddress(). */
  private static final String NUMBER = "79001234567";
  /**
   * One day in milliseconds: 24 × 60 × 60 × 1000.
   */
  private static final long DAY = 86400000L;

  private Database db;
  private ScenarioRequestProcessor gateway;

  @AfterEach
  void stop() throws Exception {
    if (gateway != null)
      gateway.shutdwon();
    if (db != null)
      db.close();
  }

  private void start() throws Exception {
    // The Database comes first, because its constructor configures the SQL pool "default" before
    // the gateway starts.
    db = new Database();
    gateway = Gateway.start(Gateway.config());
  }

  /** A USSD dialog: *address# and then the commands; the reply to the last. */
  private Response dial(String abonent, String address, String... commands) throws Exception {
    // The dialog opens with PSSRInd and "*address#", and each command follows as USSRConf. Only
    // the last reply is returned.
    Response r = gateway.process(ussd(abonent, address, UssdServiceOp.PSSRInd, "*" + address + "#"));
    for (String command : commands)
      r = gateway.process(ussd(abonent, address, UssdServiceOp.USSRConf, command));
    return r;
  }

  /**
   * Accepts a timestamp within 60000 ms on either side of the expected time.
   */
  private static void assertAbout(long expected, Object timestamp) {
    long t = ((Timestamp) timestamp).getTime();
    assertTrue(Math.abs(t - expected) < 60000, new Date(t) + " is not about " + new Date(expected));
  }

  private static int today() {
    // Today as a yyyyMMdd integer, the form that the score and tracking rows store in rdate.
    return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
  }

  @Test
  void surveyStoresAnswerAndScoresEachVisitedPage() throws Exception {
    start();
    // Command 3 on the demo menu reaches the survey, and "2" answers it. That stores one result,
    // for question 4, and one score row for each of the two pages visited.
    assertTrue(text(dial(ABONENT, "100", "3")).startsWith("How do you like the demo?"));
    assertEquals("Thank you for your answer.", text(gateway.process(ussd(ABONENT, UssdServiceOp.USSRConf, "2"))));

    List<List<Object>> results = db.rows("select abonent, address, scenario, question, answer, connection_name, rdate from results");
    assertEquals(1, results.size());
    assertEquals(List.of(NUMBER, "100", "demo", 4, "2", "smsc1"), results.get(0).subList(0, 6));
    assertTrue(Math.abs((Long) results.get(0).get(6) - System.currentTimeMillis()) < 60000);
    // SURVEY and THANKS
    assertEquals(List.of(List.of(NUMBER, 1, today()), List.of(NUMBER, 1, today())),
        db.rows("select abonent, score, rdate from scores"));
  }

  @Test
  void surveyAnswerGoesToStorageFileWithoutDatabase(@TempDir Path dir) throws Exception {
    Properties config = Gateway.configOnCopy(dir);
    Path file = dir.resolve("answers.csv");
    Path pages = dir.resolve("demo-pages.xml");
    // The self-closing StoreAnswerProcessor element becomes one with a storage.file parameter.
    // With no Database started, the answer has to go to that file.
    Files.writeString(pages, Files.readString(pages).replace("StoreAnswerProcessor\"/>",
        "StoreAnswerProcessor\"><initParam name=\"storage.file\">" + file + "</initParam></pagePostProcessor>"));
    gateway = Gateway.start(config);
    dial(ABONENT, "100", "3", "2");

    List<String> lines = Files.readAllLines(file);
    assertEquals(1, lines.size());
    // The CSV line holds the number, address, scenario, question and answer, followed by the
    // answer time.
    assertTrue(lines.get(0).startsWith(NUMBER + ",100,demo,4,2,"), lines.get(0));
    // The local time of the answer, yyyyMMddHHmmss.
    Date written = new SimpleDateFormat("yyyyMMddHHmmss").parse(lines.get(0).substring(lines.get(0).lastIndexOf(',') + 1));
    assertTrue(Math.abs(written.getTime() - System.currentTimeMillis()) < 60000, lines.get(0));
  }

  @Test
  void subscriptionGateSendsLiveToStartExpiredToSubscribeAndGivesUnknownTrial() throws Exception {
    start();
    long now = System.currentTimeMillis();
    // The inserted columns are abonent, service, exp_date and clicks. The first subscriber's
    // subscription ends tomorrow, the second's ended yesterday, and the third has no row at all.
    db.update("insert into subscribes values ('79000000001', '300', ?, 5)", new Timestamp(now + DAY));
    db.update("insert into subscribes values ('79000000002', '300', ?, 5)", new Timestamp(now - DAY));

    assertTrue(text(dial("+79000000001", "300")).startsWith("Shop:"));
    assertTrue(text(dial("+79000000002", "300")).startsWith("Subscribe to the shop:"));
    // An unknown subscriber is let in on a trial, stored with an expiry one day ahead and 3
    // clicks.
    assertTrue(text(dial("+79000000003", "300")).startsWith("Shop:"));
    List<List<Object>> trial = db.rows("select exp_date, clicks from subscribes where abonent = '79000000003' and service = '300'");
    assertEquals(1, trial.size());
    assertAbout(now + DAY, trial.get(0).get(0));
    assertEquals(3, trial.get(0).get(1));
  }

  @Test
  void orderTakesOneCreditAndWithoutCreditsTheGateAsksToSubscribe() throws Exception {
    start();
    // The subscription is live but has a single click. The order uses it up, so the next visit
    // meets the gate even though the date has not passed.
    db.update("insert into subscribes values (?, '300', ?, 1)", NUMBER, new Timestamp(System.currentTimeMillis() + DAY));

    Response ordered = dial(ABONENT, "300", "1");
    assertEquals("Your pizza is on its way.", text(ordered));
    assertEquals(List.of(List.of(0)), db.rows("select clicks from subscribes"));
    assertTrue(text(dial(ABONENT, "300")).startsWith("Subscribe to the shop:"));
  }

  @Test
  void subscribingSetsChosenPeriodAndSendsConfirmationSms() throws Exception {
    start();
    // The subscription is expired with no clicks, so the opening page is the subscribe menu, where
    // "2" picks 30 days.
    db.update("insert into subscribes values (?, '300', ?, 0)", NUMBER, new Timestamp(System.currentTimeMillis() - DAY));

    Message[] reply = dial(ABONENT, "300", "2").getMessages();
    // Computed after the dial, so the stored expiry and the SMS date fall within a minute of it.
    long end = System.currentTimeMillis() + 30 * DAY;
    assertEquals(2, reply.length);
    assertEquals("You are subscribed.", reply[0].getMessage());
    assertEquals(UssdServiceOp.PSSRResp, reply[0].getUssdServiceOp());
    Message sms = reply[1];
    assertEquals("Shop: subscribed for 30 days, until " + new SimpleDateFormat("dd.MM.yyyy").format(new Date(end)) + ", 50 orders.",
        sms.getMessage());
    // The reply follows the processor's rule: the first message ends the USSD dialog, and the
    // second goes as SMS from 300 to the subscriber.
    assertFalse(sms.hasUssdServiceOp());
    assertEquals(ABONENT, sms.getDestinationAddress().toString());
    assertEquals("300", sms.getSourceAddress().toString());

    List<List<Object>> row = db.rows("select exp_date, clicks from subscribes");
    assertEquals(1, row.size());
    assertAbout(end, row.get(0).get(0));
    assertEquals(50, row.get(0).get(1));
  }

  @Test
  void firstVisitGetsWelcomePageOnceAndWelcomeSmsQueued() throws Exception {
    start();
    assertTrue(text(dial(ABONENT, "400")).startsWith("Welcome, and thank you for your first visit!"));
    assertEquals(List.of(List.of(NUMBER, "400")), db.rows("select abonent, service from first_visits"));
    List<List<Object>> queued = db.rows("select abonent, source, connection_name, body, send_time from sms_queue");
    assertEquals(1, queued.size());
    assertEquals(List.of(NUMBER, "400", "smsc1", "Welcome! Dial *400# any time for the menu."), queued.get(0).subList(0, 4));
    assertAbout(System.currentTimeMillis(), queued.get(0).get(4));

    // The second visit gets the main menu and adds no row to either table.
    assertTrue(text(dial(ABONENT, "400")).startsWith("Welcome demo:"));
    assertEquals(1, db.rows("select * from first_visits").size());
    assertEquals(1, db.rows("select * from sms_queue").size());
  }

  @Test
  void helpGoesOutOnFirstVisitAndAgainOnlyAfterResendInterval() throws Exception {
    start();
    // A first_visits row is inserted in advance, so the welcome page is skipped and the menu comes
    // first.
    db.update("insert into first_visits values (?, localtimestamp, '400')", NUMBER);

    Message[] first = dial(ABONENT, "400", "1").getMessages();
    assertEquals(2, first.length);
    assertEquals("The help comes to you by SMS.", first[0].getMessage());
    assertEquals(UssdServiceOp.PSSRResp, first[0].getUssdServiceOp());
    assertEquals("Welcome demo: dial *400# and choose 1 for help.", first[1].getMessage());
    assertFalse(first[1].hasUssdServiceOp());

    // Within the resend interval, help is shown as a page that keeps the dialog open instead of
    // being sent again.
    Message again = Gateway.reply(dial(ABONENT, "400", "1"));
    assertEquals("Help: dial *400# for this menu.\n0 Back", again.getMessage());
    assertEquals(UssdServiceOp.USSRReq, again.getUssdServiceOp());

    // Moving the last send two days back puts it outside the interval. Help goes out again by SMS,
    // and tm is reset to now.
    db.update("update visitors set tm = ?", new Timestamp(System.currentTimeMillis() - 2 * DAY));
    assertEquals(2, dial(ABONENT, "400", "1").getMessages().length);
    assertAbout(System.currentTimeMillis(), db.rows("select tm from visitors").get(0).get(0));
  }

  @Test
  void newsBySmsIsQueuedForSubscriber() throws Exception {
    start();
    assertEquals("The news will come to you by SMS.", text(dial(ABONENT, "100", "4")));
    List<List<Object>> queued = db.rows("select source, abonent, connection_name, body, send_time from sms_queue");
    assertEquals(1, queued.size());
    // The news SMS is queued from the SMS address 1000 with no connection name.
    assertEquals(java.util.Arrays.asList("1000", NUMBER, null, "News: the gateway runs."), queued.get(0).subList(0, 4));
    assertAbout(System.currentTimeMillis(), queued.get(0).get(4));
  }

  @Test
  void sqlSessionTrackerWritesRowPerRequest() throws Exception {
    db = new Database();
    Properties config = db.jdbc(Gateway.config());
    config.setProperty("session.tracker.class", "mobi.torvarix.smpp.appgw.session.SQLSessionTracker");
    gateway = Gateway.start(config);
    // The dialog opens, goes to ABOUT with "1", and sends "5", which ABOUT doesn't accept.
    dial(ABONENT, "100", "1", "5");
    // Its last rows are committed as it stops.
    gateway.shutdwon();
    gateway = null;

    List<List<Object>> rows = db.rows("select abonent, source, scenario, page, data, target, error, sessflag, connection_name, rdate"
        + " from sesstrack order by _rowid_");
    // Flag C marks the request that created the session and U the later ones. The wrong command is
    // recorded with error 22, and its target stays ABOUT.
    assertEquals(List.of(
        List.of(ABONENT, "100", "demo", "", "", "MAIN_PAGE", 0, "C", "smsc1", today()),
        List.of(ABONENT, "100", "demo", "MAIN_PAGE", "1", "ABOUT", 0, "U", "smsc1", today()),
        List.of(ABONENT, "100", "demo", "ABOUT", "5", "ABOUT", 22, "U", "smsc1", today())), rows);
  }

  @Test
  void endedAndExpiredDialogsLeaveBannerRequest() throws Exception {
    db = new Database();
    Properties config = db.jdbc(Gateway.config());
    config.setProperty("banner.sms.enabled", "true");
    // One dialog is ended by "0". The other is left open until session.timeout 200 runs out during
    // the 800 ms sleep. Each leaves one banner request.
    config.setProperty("session.timeout", "200");
    gateway = Gateway.start(config);
    assertEquals("Goodbye.", text(dial("+79000000001", "100", "0")));
    dial("+79000000002", "100");
    Thread.sleep(800);
    gateway.shutdwon();
    gateway = null;

    List<List<Object>> rows = db.rows("select abonent, connection_name, address, address_prefix, transaction_id, req_date"
        + " from bannermessagesrequest order by abonent");
    assertEquals(2, rows.size());
    String now = new SimpleDateFormat("yyyyMMddHH").format(new Date());
    for (int i = 0; i < 2; i++) {
      assertEquals(List.of("7900000000" + (i + 1), "smsc1", "100", "", ""), rows.get(i).subList(0, 5));
      assertTrue(rows.get(i).get(5).toString().startsWith(now), rows.get(i).toString());
    }
  }
}
