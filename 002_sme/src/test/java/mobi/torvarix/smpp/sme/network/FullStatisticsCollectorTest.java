/*
 * Feeds one incoming and one outgoing message to FullStatisticsCollector through a Hikari pool on
 * an in-memory H2 database, then reads the smppstats table to check both rows. It then drops the
 * table, so the next registration fails. That call throws SmppException and writes the message as
 * one line to the failed-insert file, which is read after the pool closes.
 */
package mobi.torvarix.smpp.sme.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.pdu.DeliverSM;
import mobi.torvarix.smpp.api.pdu.Message;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * The statistics collector, handed a data source as its caller would: connections with auto-commit
 * off, as the SQL pools hand them out, on a database of the shipped schema.
 */
class FullStatisticsCollectorTest {

  private static List<String> rows(Connection c) throws Exception {
    List<String> rows = new ArrayList<String>();
    try (Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("select rdate, direction, abonentaddr, sourceaddr, message, conn_name from smppstats order by direction")) {
      while (rs.next())
        rows.add(rs.getInt(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + rs.getString(5) + "," + rs.getString(6));
    }
    return rows;
  }

  @Test
  void messagesInAndOutAreRowsAndFailedInsertGoesToFile(@TempDir Path dir) throws Exception {
    HikariConfig hc = new HikariConfig();
    // The schema script runs each time a connection to the in-memory database opens.
    hc.setJdbcUrl("jdbc:h2:mem:stats;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
    hc.setUsername("sa");
    hc.setAutoCommit(false);
    // The test's and the collector's: no connection opens after the drop below to create the table again.
    hc.setMaximumPoolSize(2);
    Path failed = dir.resolve("failed.csv");
    try (HikariDataSource ds = new HikariDataSource(hc); Connection c = ds.getConnection()) {
      FullStatisticsCollector stats = new FullStatisticsCollector(ds, failed.toString());
      Message in = new DeliverSM(false);
      in.setSourceAddress("+79001234567");
      in.setDestinationAddress("100");
      in.setConnectionName("smsc1");
      in.setMessage("hello");
      stats.registerInMessage(in);
      // getAnswer builds the reply, so the O row keeps the subscriber as abonentaddr and 100 as
      // sourceaddr.
      stats.registerOutMessage(in.getAnswer("hi there"));

      String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
      List<String> expected = List.of(today + ",I,+79001234567,100,hello,smsc1", today + ",O,+79001234567,100,hi there,smsc1");
      // Its commit thread commits every 10 ms.
      for (int i = 0; i < 100 && rows(c).size() < 2; i++)
        Thread.sleep(10);
      // Compared after at most 100 polls of 10 ms, about one second in all.
      assertEquals(expected, rows(c));

      try (Statement s = c.createStatement()) {
        s.execute("drop table smppstats");
      }
      c.commit();
      assertThrows(SmppException.class, () -> stats.registerInMessage(in));
      // Shut down inside the try, while the pool is still open.
      stats.shutdown();
    }
    List<String> lines = Files.readAllLines(failed);
    assertEquals(1, lines.size());
    // One line in the order date, a numeric field, subscriber, 100, connector, direction and text.
    assertTrue(lines.get(0).matches("\\d{8},\\d+,\\+79001234567,100,smsc1,I,hello"), lines.get(0));
  }
}
