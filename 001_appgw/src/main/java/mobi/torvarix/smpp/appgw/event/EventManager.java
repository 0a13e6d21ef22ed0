/*
 * Delivers queued events on one background thread to the listeners registered for each integer
 * event type. The singleton constructor takes the shared EventQueue, gives it this manager's
 * monitor so that addEvent can wake the thread, and starts the EventProcessor at once. The thread
 * drains the queue through processEvent, which calls the listeners of an event's type in
 * registration order. When the queue is empty, the thread waits on the monitor for up to one
 * second.
 */
package mobi.torvarix.smpp.appgw.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class EventManager 
{
  private static Logger     logger = Logger.getLogger(EventManager.class);

  private EventQueue        queue      = null;
  /**
   * The capacity is only a sizing hint. Types outside the enum can still be registered. The lists
   * are copied on write, so a listener may be registered while an event of its type is delivered.
   */
  private Map<Integer,List<EventListener>> listeners = new ConcurrentHashMap<Integer,List<EventListener>>(Event.Type.values().length);
  /**
   * Cleared only by stopService. After that, the run loop finishes the event it is handling or
   * delivers at most one more, then exits and leaves the rest queued.
   */
  private boolean started = false;
  private Object  monitor = new Object();


  private static EventManager manager = null;
  private EventManager() {
    queue = EventQueue.getInstance();
    queue.setManagerMonitor(monitor);
    new EventProcessor().startService();
  }
  public static synchronized EventManager getInstance() {
    if(manager == null) manager = new EventManager();
    return manager;
  }
  /**
   * Регистрация слушателя события
   * @param eventType - тип события
   * @param eventListener - слушатель, который получит события
   */
  public synchronized boolean registerListener(short eventType, EventListener eventListener) {
    // The method is synchronized so that two first registrations for one type cannot each create a
    // list and lose one. Registering the same listener twice adds it twice, so it is notified
    // twice per event.
    Integer key = new Integer(eventType);

    if(listeners.get(key) == null) {
      listeners.put(key, new CopyOnWriteArrayList<EventListener>());
    }
    listeners.get(key).add(eventListener);

    if(logger.isInfoEnabled()) {
      logger.info(eventListener.getName()+" registered for event type="+eventType);
    }
    return true;
  }

  private void processEvent(Event event)
  {
    if(event == null){
      return;
    }

    Integer key = new Integer(event.getType());

    // Types with no registered list are dropped after a debug log line; nothing is retried later.
    if(listeners.get(key) == null) {
      if(logger.isDebugEnabled()) {
          logger.debug('"'+event.toString()+"\" skipped. No listeners.");
      }
      return;
    }

    for(EventListener listener : listeners.get(key)) {
      // A failing listener must not end the only delivery thread.
      try {
        listener.notify(event);
      } catch(RuntimeException e) {
        logger.error(listener.getName()+" failed on \""+event.toString()+"\".", e);
        continue;
      }

      if(logger.isDebugEnabled()) {
        logger.debug(listener.getName()+" notified \""+event.toString()+"\".");
      }
    }
  }

  class EventProcessor extends Thread
  {
    public EventProcessor() {
      setName("EventManager");
    }
    public void startService() {
      started = true;
      if(logger.isInfoEnabled()) logger.info(getName()+" started.");
      start();
    }
    public void stopService() {
      started = false;
      if(logger.isInfoEnabled()) logger.info(getName()+" stopped.");
    }
    public boolean isStarted() {
      return started;
    }
    public void run() {
      while(true) {
        if(! queue.isEmpty()) {
          // After a delivery the loop checks the queue again at once instead of waiting.
          processEvent(queue.getEvent());
          if(started) continue;
        }
        synchronized(monitor) {
          if(started) {
            try {
              // The one-second limit covers a notify from addEvent that fires between the isEmpty
              // check and this wait, so such an event is delayed by a second at most. An interrupt
              // is only logged, and the loop goes on.
              monitor.wait(1000);
            } catch(InterruptedException e) {
              if(logger.isDebugEnabled()) {
                logger.debug(getName()+" was interrupted.", e);
              }
            }
            continue;
          } else {
            break;
          }
        }
      }
    }
  }
}
