/*
 * Checks event delivery between two singletons: listeners register with the EventManager for a
 * short event type, and events added to the EventQueue reach the listeners of their type. Each
 * test gathers what its listeners see in a BlockingQueue and polls it with a 5 s timeout rather
 * than reading at once. Both singletons last for the whole JVM, so the custom-type tests use their
 * own types, 101 and 102. The last test loads EventQueue in an isolated class loader to show it
 * starts without its properties file.
 */
package mobi.torvarix.smpp.appgw.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

/**
 * A listener registered with the EventManager gets the events of its type put on the EventQueue
 * (EventQueue.properties in conf/).
 */
class EventsTest {

  @Test
  void listenerIsNotifiedOfEventsOfItsType() throws Exception {
    // A thread-safe queue, because notify may run on a thread other than the test's.
    BlockingQueue<Event> got = new LinkedBlockingQueue<Event>();
    // The listener is registered only for SESSION_ENDED; registerListener takes the type as a
    // short.
    EventManager.getInstance().registerListener((short) Event.Type.SESSION_ENDED.getValue(), new EventListener() {
      public void notify(Event event) {
        got.add(event);
      }

      public String getName() {
        return "test listener";
      }
    });

    EventQueue.getInstance().addEvent(new Event(Event.Type.SESSION_CREATED, "+79001234567"));
    // The abonent has surrounding spaces, and the check below expects them trimmed by the time the
    // listener sees it.
    EventQueue.getInstance().addEvent(new Event(Event.Type.SESSION_ENDED, " +79001234567 "));

    Event event = got.poll(5, TimeUnit.SECONDS);
    assertEquals(Event.Type.SESSION_ENDED.getValue(), event.getType());
    assertEquals("+79001234567", event.getAbonent());
    // SESSION_CREATED came first and went to no one.
    assertTrue(got.isEmpty());
  }

  /** A listener of the given custom type that hands its events to got, after running also. */
  private static void listener(int type, BlockingQueue<String> got, String name, Runnable also) {
    // Each call adds one more listener for the type. Its name prefixes the abonent in got, so a
    // test can tell which listener saw which event.
    EventManager.getInstance().registerListener((short) type, new EventListener() {
      public void notify(Event event) {
        got.add(name + " " + event.getAbonent());
        // `also` runs after the entry is added, so a Runnable that throws still leaves its event
        // recorded.
        also.run();
      }

      public String getName() {
        return name;
      }
    });
  }

  @Test
  void listenerThatFailsLeavesDeliveryRunning() throws Exception {
    BlockingQueue<String> got = new LinkedBlockingQueue<String>();
    // This listener throws on every event; the second event must still reach it, so one failing
    // notify does not stop delivery.
    listener(101, got, "failing", () -> {
      throw new IllegalStateException("listener failed");
    });

    EventQueue.getInstance().addEvent(new Event(101, "1"));
    EventQueue.getInstance().addEvent(new Event(101, "2"));
    assertEquals("failing 1", got.poll(5, TimeUnit.SECONDS));
    assertEquals("failing 2", got.poll(5, TimeUnit.SECONDS));
  }

  @Test
  void listenerRegisteredWhileItsTypeIsDeliveredGetsNextEvent() throws Exception {
    BlockingQueue<String> got = new LinkedBlockingQueue<String>();
    // An array, so the lambda can change the flag.
    boolean[] registered = {false};
    // During event "1" the first listener registers a second one for the same type, once only.
    listener(102, got, "first", () -> {
      if (!registered[0])
        listener(102, got, "second", () -> {});
      registered[0] = true;
    });

    EventQueue.getInstance().addEvent(new Event(102, "1"));
    EventQueue.getInstance().addEvent(new Event(102, "2"));
    assertEquals("first 1", got.poll(5, TimeUnit.SECONDS));
    assertEquals("first 2", got.poll(5, TimeUnit.SECONDS));
    // The second listener misses "1", which was being delivered when it was added, but gets "2"
    // after the first listener does.
    assertEquals("second 2", got.poll(5, TimeUnit.SECONDS));
  }

  /** Loaded where conf/ is not on the class path, the queue is made all the same (unbounded). */
  @Test
  void queueIsMadeWithoutItsProperties() throws Exception {
    // The class path holds only the locations of EventQueue, PropertyUtils and log4j. With a null
    // parent the loader sees nothing else, conf/ included.
    URL[] path = new URL[3];
    int i = 0;
    for (Class<?> c : new Class<?>[] {EventQueue.class, PropertyUtils.class, Logger.class})
      path[i++] = c.getProtectionDomain().getCodeSource().getLocation();
    try (URLClassLoader loader = new URLClassLoader(path, null)) {
      // getInstance of the isolated copy, called by reflection, must still return an object.
      assertNotNull(loader.loadClass(EventQueue.class.getName()).getMethod("getInstance").invoke(null));
    }
  }
}
