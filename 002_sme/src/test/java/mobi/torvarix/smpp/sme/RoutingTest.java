/*
 * Routes SMS requests to processors mounted under request.processor.<name> and checks each reply
 * text at the test SMSC. The first test routes by destination address masks; each processor
 * replies with its name or its configured texts, and an address that matches no mask gets the
 * default text. The second test routes by connector name with a second SMSC bound and a processor
 * mounted only for smsc1.
 */
package mobi.torvarix.smpp.sme;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import smsc.SmscStandIn;

/** Routing of requests to request processors (test processors answer with their names). */
class RoutingTest extends SmeTestBase {

  /**
   * Writes the class, the masks and, when configFile is not null, the config file of one processor
   * under request.processor.<name>.
   */
  private static void mount(Properties config, String name, Class<?> processor, String masks, String configFile) {
    config.setProperty("request.processor." + name, processor.getName());
    config.setProperty("request.processor." + name + ".masks", masks);
    if (configFile != null)
      config.setProperty("request.processor." + name + ".config.file", configFile);
  }

  @Test
  void byDestinationAddressThroughPatternMultipleAndSequenceProcessors() throws Exception {
    Properties config = config();
    mount(config, "a", NameReplyProcessor.class, "100", null);
    // The mask 2* matches the address 2345 used below.
    mount(config, "b", NameReplyProcessor.class, "2*", null);
    mount(config, "pattern", MessagePatternRequestProcessor.class, "300,301", "pattern-test.properties");
    mount(config, "multi", MultipleRequestProcessor.class, "400", "multiple-test.properties");
    mount(config, "seq", SequenceReplyProcessor.class, "500", null);
    startSme(config);

    assertEquals(singletonList("a"), sms("100", "hi", 1));
    assertEquals(singletonList("b"), sms("2345", "hi", 1));
    // 999 matches no mask, so the default processor answers with DEFAULT_TEXT.
    assertEquals(singletonList(DEFAULT_TEXT), sms("999", "hi", 1));
    // Pattern: a non-final match adds its reply, a final one stops before "late"; text upper-cased, Cyrillic
    // transliterated; the address pattern; the .default entry when nothing matches.
    assertEquals(asList("pattern [help]", "pattern [info]"), sms("301", "help me", 2));
    assertEquals(singletonList("pattern [info]"), sms("300", "\u0441\u043f\u0440\u0430\u0432\u043a\u0430", 1));
    assertEquals(singletonList("pattern [late]"), sms("301", "hello", 1));
    assertEquals(singletonList("pattern [fallback]"), sms("300", "hello", 1));
    assertEquals(asList("multi [first]", "multi [second]"), sms("400", "hi", 2));
    // The Sequence response's three replies arrive in order.
    assertEquals(asList("seq 1", "seq 2", "seq 3"), sms("500", "hi", 3));
    // No further submit within 300 ms: each request got exactly the number of replies counted
    // above.
    assertNull(smsc.nextSubmit(300));
  }

  @Test
  void byConnector() throws Exception {
    SmscStandIn other = new SmscStandIn(0);
    other.start();
    try {
      Properties config = config();
      config.setProperty("request.processor.selector.type", "CONNECTOR");
      config.setProperty("smpp.connector.smsc2.host", "localhost");
      config.setProperty("smpp.connector.smsc2.port", Integer.toString(other.getPort()));
      mount(config, "a", NameReplyProcessor.class, "smsc1", null);
      startSme(config);
      // startSme waits only for smsc1, so the bind to the second SMSC is awaited here.
      assertTrue(other.waitForBind(5000));

      assertEquals(singletonList("a"), sms("100", "hi", 1));
      assertEquals(0, other.deliverSms("79001234567", "100", "hi"));
      // No processor is mounted for smsc2, so its request gets the default reply, which is
      // submitted back over smsc2.
      assertEquals(DEFAULT_TEXT, other.nextSubmit(5000).text);
    } finally {
      stopSme();
      other.stop();
    }
  }
}
