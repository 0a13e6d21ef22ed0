/*
 * Buffers events for EventManager in arrival order as a lazily created singleton. Its capacity is
 * read once from queue.max.size in a classpath resource, and when the queue is full addEvent drops
 * the oldest event to make room. Each add notifies the monitor that EventManager registered,
 * waking the delivery thread, which removes events through getEvent.
 */
package mobi.torvarix.smpp.appgw.event;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;

public class EventQueue 
{
  private static Logger logger = Logger.getLogger(EventQueue.class);

  private int       maxSize = 0;
  private List      events = new LinkedList();
  private static EventQueue queue = null;
  private Object    managerMonitor = null;

  private EventQueue() {
    try(InputStream is = this.getClass().getClassLoader().getResourceAsStream(
              EventQueue.class.getName().substring(EventQueue.class.getName().lastIndexOf('.')+1)+".properties")){
      Properties config = new Properties();
      // The resource name is the simple class name plus ".properties". When it is missing, or on
      // IOException, maxSize stays 0 and the queue is unbounded.
      if(is == null) throw new IOException("EventQueue.properties not found");
      config.load(is);
      maxSize = PropertyUtils.getIntProperty(config, "queue.max.size", 1000);
    }catch(IOException e) {
      logger.error("Exception occured during loading configuration.", e);
    }
  }

  public static synchronized EventQueue getInstance() {
    if(queue == null) queue = new EventQueue();
    return queue;
  }

  public synchronized void addEvent(Event event)
  {
    if(maxSize == 0){
      events.add(event);

    } else if(events.size() < maxSize) {
      events.add(event);

    } else {
      // Example with maxSize 1000 and 1000 events queued: the head is removed and logged as a
      // warning, the new event is appended, and the size stays 1000.
      Event old = (Event)events.remove(0);
      logger.warn(old.toString()+" removed. MAX size reached: "+maxSize);
      events.add(event);
    }

    if(logger.isDebugEnabled()) {
      logger.debug(event.toString()+" added. Size="+events.size());
    }

    /* Разблокируем EventManager */
    if(managerMonitor != null) {
      // Until EventManager's constructor has set the monitor, events are only queued. notify must
      // be called while holding the monitor, which is why it sits inside the synchronized block.
      synchronized(managerMonitor){
        managerMonitor.notify();
      }
    }
  }

  public boolean isEmpty() {
    return events.isEmpty();
  }

  protected synchronized Event getEvent(){
    // Returns null on an empty queue, and processEvent ignores a null event.
    if(isEmpty()) {
      return null;
    } else {
      return (Event)events.remove(0);
    }
  }

  protected void setManagerMonitor(Object monitor) {
    managerMonitor = monitor;    
  }
}
