package mobi.torvarix.smpp.sme;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.sme.informer.Informer;
import mobi.torvarix.sql.pool.ConnectionPool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import smsc.SmscStandIn.Submit;

/**
 * The CSV informer (informer.Informer as a reiteration task) with its queue files in a temp dir, and the broadcast
 * (network.Informer) on a database in memory.
 */
class InformerTest extends SmeTestBase {

  /** Adds an informer task <code>name</code> with its own queue and archive directories and its config file. */
  private static void task(Properties config, File dir, String name, String start, String end) throws IOException {
    // Each task gets its own queue and archive directories, so two tasks can run side by side in
    // one temp dir.
    File queue = new File(dir, name + "-queue");
    assertTrue(queue.mkdir() && new File(dir, name + "-archive").mkdir());
    Properties p = new Properties();
    p.setProperty("queue.dir", queue.getPath());
    p.setProperty("archive.dir", new File(dir, name + "-archive").getPath());
    p.setProperty("file.pattern", ".*\\.csv");
    p.setProperty("rollback.format", "rollback-{0,date,yyyyMMddHHmmss}.txt");
    // The activity window is a start and an end time of day.
    p.setProperty("start.activity", start);
    p.setProperty("end.activity", end);
    p.setProperty("reiteration.period", "100");
    // A speed of 1 means one message a second, which the timing check in the test relies on.
    p.setProperty("informer.speed", "1");
    File file = new File(dir, name + ".properties");
    try (Writer w = new FileWriter(file)) {
      p.store(w, null);
    }
    // The class and the config file are both keyed by the task's name.
    config.setProperty("reiteration.task.class." + name, Informer.class.getName());
    config.setProperty("reiteration.task.config.file." + name, file.getPath());
  }

  @Test
  void sendsQueueFilesInsideTheWindowAtTheRateAndResumesAfterARestart(@TempDir File dir) throws Exception {
    Properties config = config();
    // Only destinations matching 79* have a connector, so the line to 89... cannot be sent.
    config.setProperty("smpp.connector.smsc1.masks", "79*");
    task(config, dir, "open", "00:00:00", "23:59:59");
    // A window from 00:00:00 to 00:00:00 leaves no time open, so b.csv must stay unsent.
    task(config, dir, "closed", "00:00:00", "00:00:00");
    // Seven lines: five valid ones to 79..., one with too few fields and one to a destination with
    // no connector.
    List<String> lines = asList("1234,79001234567,line 1", "1234,79001234567,line 2", "1234,79001234567,line 3",
            "not enough fields", "1234,89001234567,no connector for this one", "1234,79001234567,line 4",
            "1234,79001234567,line 5");
    Files.write(new File(dir, "open-queue/a.csv").toPath(), lines);
    Files.write(new File(dir, "closed-queue/b.csv").toPath(), lines);

    long start = System.currentTimeMillis();
    startSme(config);
    List<String> texts = new ArrayList<String>();
    // Both submits come from the open task, since the closed one sends nothing.
    for (Submit s : next(2)) {
      assertEquals("1234", s.source);
      assertEquals("79001234567", s.destination);
      texts.add(s.text);
    }
    long took = System.currentTimeMillis() - start;
    // At one message a second, the second line comes at least a second after the start.
    assertTrue(took >= 1000, "1 a second: the second line after " + took + " ms");
    stopSme(); // a line being sent still goes out; line 5 is due 4 s after line 2
    // After the unbind, texts(300) collects only what was still sent during shutdown.
    assertTrue(smsc.waitForUnbind(5000));
    texts.addAll(texts(300));
    // Fewer than five lines have arrived, so the restart has work left to resume.
    assertTrue(texts.size() < 5, "stopped midway");

    startSme(config);
    // After the restart, lines are collected until five have arrived; a resent line would break
    // the equality below.
    while (texts.size() < 5)
      texts.add(next(1).get(0).text);
    assertEquals(asList("line 1", "line 2", "line 3", "line 4", "line 5"), texts);
    assertNull(smsc.nextSubmit(500));
    File archived = new File(dir, "open-archive/a.csv");
    // The move to the archive can lag the last submit, so it is polled for up to 50 × 100 ms = 5
    // s.
    for (int i = 0; i < 50 && !archived.exists(); i++)
      Thread.sleep(100);
    assertTrue(archived.exists());
    String[] queue = new File(dir, "open-queue").list();
    assertEquals(1, queue.length); // a.csv and its transaction file a.csv_ are gone; the rollback file stays
    // Only the line with no connector is left in the rollback file; the malformed line is not
    // kept.
    assertEquals(asList("1234,89001234567,no connector for this one"),
            Files.readAllLines(new File(dir, "open-queue/" + queue[0]).toPath()));
    assertEquals(asList("b.csv"), asList(new File(dir, "closed-queue").list())); // untouched outside its window
    assertFalse(new File(dir, "closed-archive/b.csv").exists());
  }

  private static String sql(String sql) throws Exception {
    // Runs one statement on its own connection and returns the first column of the first row, or
    // null when there is no result set or it is empty; the commit makes the change visible to the
    // informer's connections.
    try (Connection c = ConnectionPool.getConnection("broadcasttest"); Statement s = c.createStatement()) {
      ResultSet rs = s.execute(sql) ? s.getResultSet() : null;
      String result = rs != null && rs.next() ? rs.getString(1) : null;
      c.commit();
      return result;
    }
  }

  @Test
  void broadcastKeepsItsMessageWhenThePhonesCannotBeRead() throws Exception {
    Properties pools = new Properties();
    pools.setProperty("sql.pools", "broadcasttest");
    // The schema script runs from the classpath when the in-memory database is opened.
    pools.setProperty("sql.pool.broadcasttest.url", "jdbc:h2:mem:broadcast;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
    ConnectionPool.configurePools(pools);
    try {
      // One message, its text stored as UTF-8 bytes.
      sql("insert into inform_messages values (1, 'UTF-8', STRINGTOUTF8('Good news'), null)");
      mobi.torvarix.smpp.sme.network.Informer broadcast = new mobi.torvarix.smpp.sme.network.Informer();
      broadcast.init("broadcast-test.properties");
      List<Message> sent = new ArrayList<Message>();

      // Without the broadcast_phones table, execute returns false, and the message stays with no
      // dispatch recorded.
      assertFalse(broadcast.execute(null, sent::add)); // no table broadcast_phones yet
      assertEquals("1", sql("select count(*) from inform_messages"));
      assertEquals("0", sql("select count(*) from inform_dispatches"));

      sql("create table broadcast_phones (phone varchar, language int)");
      sql("insert into broadcast_phones values ('+79001234567', 0)");
      // With one phone, the first run sends and returns true; the second has no message left and
      // returns false.
      assertTrue(broadcast.execute(null, sent::add));
      assertFalse(broadcast.execute(null, sent::add));
      assertEquals(1, sent.size());
      assertEquals("Good news", sent.get(0).getMessage());
      // The message has left inform_messages and one dispatch is recorded.
      assertEquals("0", sql("select count(*) from inform_messages"));
      assertEquals("1", sql("select count(*) from inform_dispatches"));
    } finally {
      // The pools are shut down even when an assertion fails, so no later test sees this pool.
      ConnectionPool.shutdownAll();
    }
  }
}
