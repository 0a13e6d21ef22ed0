package mobi.torvarix.smpp.appgw.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A listener registered with the EventManager gets the events of its type put on the EventQueue
 * (EventQueue.properties in conf/).
 */
class EventsTest {

  @Test
  void listenerIsNotifiedOfEventsOfItsType() throws Exception {
    BlockingQueue<Event> got = new LinkedBlockingQueue<Event>();
    EventManager.getInstance().registerListener((short) Event.Type.SESSION_ENDED.getValue(), new EventListener() {
      public void notify(Event event) {
        got.add(event);
      }

      public String getName() {
        return "test listener";
      }
    });

    EventQueue.getInstance().addEvent(new Event(Event.Type.SESSION_CREATED, "+79001234567"));
    EventQueue.getInstance().addEvent(new Event(Event.Type.SESSION_ENDED, " +79001234567 "));

    Event event = got.poll(5, TimeUnit.SECONDS);
    assertEquals(Event.Type.SESSION_ENDED.getValue(), event.getType());
    assertEquals("+79001234567", event.getAbonent());
    // SESSION_CREATED came first and went to no one.
    assertTrue(got.isEmpty());
  }
}
