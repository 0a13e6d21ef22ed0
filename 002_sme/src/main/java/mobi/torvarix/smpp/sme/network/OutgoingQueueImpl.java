/*
 * Buffers outgoing SMPP messages for a sender and tracks each submitted one until a response, a
 * timeout or the retry limit finalizes it. Responses become OutgoingObjects, which may be cut by a
 * text slicer, appended to outQueue and taken with getOutgoingObject, while senderMonitor is woken
 * when the queue stops being empty. messageSubmitted files each sent object in submitted under its
 * sequence number and arms the watchdog. A response or watchdog expiry then removes it and either
 * finalizes it, notifying its status listener and advancing any sequence, or files a RetryTask
 * that this class's own thread returns to outQueue when due.
 */
package mobi.torvarix.smpp.sme.network;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.PDU;
import mobi.torvarix.smpp.api.types.EsmMessagingMode;
import mobi.torvarix.smpp.api.types.Status;
import mobi.torvarix.smpp.api.types.StatusClass;
import mobi.torvarix.smpp.api.util.WatchDog;
import mobi.torvarix.smpp.sme.OutgoingQueue;
import mobi.torvarix.smpp.sme.Response;
import mobi.torvarix.smpp.sme.slicer.ITextSlicer;
import mobi.torvarix.smpp.sme.slicer.TextSlicersManager;

import org.apache.log4j.Logger;

public class OutgoingQueueImpl
		extends Thread implements OutgoingQueue {

	static Logger logger = Logger.getLogger(OutgoingQueueImpl.class);

	/**
	 * Retries waiting for their time, ordered by the comparator RetryTask itself supplies; run()
	 * only looks at first(), so this ordering decides which task comes due next. Changed only
	 * under this object's lock.
	 */
	private SortedSet<RetryTask> retryTasks;
  /**
   * An object is rescheduled only while getRetries() is below this value, so 0 disables retries.
   */
  private long maxRetry = 0;
  /**
   * Floor for each object's own retry period when it is queued; the constructor overwrites this
   * initial value.
   */
  private long retryPeriod = 30000; // 30 secs
  private LinkedList<OutgoingObject> outQueue = new LinkedList<OutgoingObject>();
  /**
   * Must be set through setSenderMonitor before anything is queued, since putOutgoingObject and
   * restoreOutgoingObject synchronize on it.
   */
  private Object senderMonitor = null;
  private TextSlicersManager textSlicersManager = null;

  /**
   * Objects handed to a connection and awaiting a response or timeout, keyed by PDU sequence
   * number; a repeated number replaces the earlier entry.
   */
  private Map<Integer,OutgoingObject> submitted = new HashMap<Integer,OutgoingObject>(100);

  private SubmitWatchDog watchdog;

  public OutgoingQueueImpl(Properties config) {
    super("outqueue");

    // A zero outqueue.timeout (the default) falls back to delivery.timeout; for example, no
    // outqueue.timeout and delivery.timeout=5000 gives a 5000 ms watchdog timeout.
    long submitTimeout = Long.parseLong(config.getProperty("outqueue.timeout", "0"));
    if ( submitTimeout == 0 ) {
      submitTimeout = Long.parseLong(config.getProperty("delivery.timeout", "30000"));
    }
    if ( submitTimeout < 1000 ) {
      logger.info("Submit timeout too short ("+submitTimeout+"), should be 1000 or more. Use default submit timeout: 30000 millis.");
      submitTimeout = 30000;
    } else {
      logger.info("Use "+submitTimeout+" submit timeout.");
    }

    // The default here is 60000, while a value below 1000 falls back to 30000.
    retryPeriod = Long.parseLong(config.getProperty("retry.period", "60000"));
    if (retryPeriod < 1000) {
		  logger.info("Retry period too short ("+retryPeriod+"), should be 1000 or more. Use default retry period: 30000 millis.");
      retryPeriod = 30000;
		} else {
			logger.info("Use "+retryPeriod+" retry period.");
    }
    maxRetry = Long.parseLong(config.getProperty("max.retries", "1"));
    if (maxRetry < 0) {
      logger.info("Invalid max retries ("+ maxRetry+"). Use default max retries: 0.");
      maxRetry=0;
		} else {
			logger.info("Use "+maxRetry+" max retries.");
    }

    textSlicersManager = new TextSlicersManager();
    textSlicersManager.init(config);

    // The comparator is a RetryTask built without an object.
    retryTasks = new TreeSet<RetryTask>(new RetryTask());
    watchdog = new SubmitWatchDog("outqueue", submitTimeout);
	  logger.info("OutgoingQueue created.");
    // The thread starts before the constructor returns, so run() may execute before
    // setSenderMonitor; it reaches senderMonitor only once a retry task is due.
    start();
  }

  /**
   * Does not block: an empty queue yields null.
   */
  public synchronized OutgoingObject getOutgoingObject() {
      if (outQueue.isEmpty()) return null;
      return outQueue.removeFirst();
  }


  @Override
	public void addOutgoingObject(Response response)
	{
		if (response == null)
			return;

		if (response.getMessages() == null)
			return;

		// Array queues each message as its own object; Sequence wraps the whole list in one
		// object, which moves to its next message through processSequenceObject. Any other type
		// queues nothing.
		switch (response.getResponseType()) {

			case Array:
				for(Message msg : response.getMessages())
					addOutgoingObject(new OutgoingObject(msg));
				break;

			case Sequence:

				addOutgoingObject(new OutgoingObject(null, response.getMessages()));
				break;
		}

	}



  @Override
	public void addOutgoingObject(OutgoingObject obj)
  {
      // Every fresh message and each next step of a sequence passes here and starts its count
      // afresh; retries coming back from run() go to putOutgoingObject directly and keep their
      // count.
      obj.resetRetries();
      if (textSlicersManager != null) {
        ITextSlicer slicer = textSlicersManager.lookup(obj.getOutgoingMessage().getConnectionName(), obj.getOutgoingMessage().getDestinationAddress());
        if (slicer == null)
          putOutgoingObject(obj);
        else {
          OutgoingObject[] result = slicer.slice(obj);
          if (result == null)
          putOutgoingObject(obj);
          else {
            for (int i=0;i<result.length;i++) {
              // Only the last part inherits the sequence, so the next message is released only
              // after that part is finalized; for a three-part slice, parts 0 and 1 are queued
              // plain and part 2 carries the sequence.
              if (obj.hasSequence() && i == result.length-1) {
                OutgoingObject oo = result[i];
                oo.setSequence(obj.getSequence());
                putOutgoingObject(oo);
              } else {
                putOutgoingObject(result[i]);
              }
            }
          }
        }
      } else {
        putOutgoingObject(obj);
      }
  }

  /**
   * Метод добавляет объект в конец очереди и будит отправителя,
   * если очередь до этого была пуста.
   * @param obj OutgoingObject
   */
  private synchronized void putOutgoingObject(OutgoingObject obj)
  {
      // Raises but never lowers: an object period of 10000 under a queue period of 60000 becomes
      // 60000.
      if (obj.getRetryPeriod() < retryPeriod)
          obj.setRetryPeriod(retryPeriod);
      outQueue.add(obj);
      if (logger.isInfoEnabled()) {
        // A send time above -1 marks an object that was sent before.
        logger.info("OUT "+(obj.getSendTime() > -1 ? "readded " : "added ")+obj.toInfoString()+", "+getStatus());
      } else if (logger.isDebugEnabled()) {
        logger.debug("OUT "+(obj.getSendTime() > -1 ? "readded " : "added ")+obj.toString()+", "+getStatus());
      }
      synchronized (senderMonitor) {
          // A size of 1 right after the add means the queue was empty, the only case that wakes
          // the sender; the locks are taken as this, then senderMonitor.
          if (outQueue.size() == 1) {
              senderMonitor.notifyAll();
          }
      }
  }


  /**
   * The watchdog later reports this sequence number to sendTimedOut through SubmitWatchDog.expire;
   * if a response has already removed the entry, that call does nothing.
   */
  public synchronized void messageSubmitted(OutgoingObject obj) {
    obj.send();
    submitted.put(obj.getOutgoingMessage().getSequenceNum(), obj);
    watchdog.watch(obj.getOutgoingMessage().getSequenceNum());
  }

  /**
   * Goes to the head without touching retries and without notifying senderMonitor.
   */
  protected synchronized void restoreOutgoingObject(OutgoingObject obj) {
    outQueue.addFirst(obj);
    if ( logger.isDebugEnabled() ) {
      logger.debug("OUT "+obj.toString()+" reinserted in head by license blocking, "+getStatus());
    }
  }

  public synchronized void restoreOutgoingObject(PDU response)
  {
    // Throttled submit: the object returns to the head, ahead of newer messages, and is not
    // counted as a retry.
    OutgoingObject obj = submitted.remove(response.getSequenceNum());
    if (obj != null) {
      outQueue.add(0, obj);
      if ( logger.isDebugEnabled() ) {
        logger.debug("OUT "+obj.toString()+" reinserted in head by throttled error, "+getStatus());
      };
      synchronized (senderMonitor) {
        if (outQueue.size() == 1) {
            senderMonitor.notifyAll();
        }
      }
    } else {
      if ( logger.isDebugEnabled() ) {
        logger.debug("OUT conn: "+response.getConnectionName()+" seq: "+response.getSequenceNumber()+" not found in sent");
      }
    }
  }


	/**
	 * Only the map removal is locked, so the status listener and the next sequence step run
	 * without the queue lock. The status class only chooses the log text, and every class is
	 * finalized the same way.
	 */
	public void removeOutgoingObject(PDU response)
	{
	  OutgoingObject obj = null;
	  synchronized (this) {
      obj = submitted.remove(response.getSequenceNum());
		}
	  if (obj != null) {
			if(obj.getMessageStatusListener() != null) {

				obj.getMessageStatusListener().statusChanged(obj.getOutgoingMessage(),
						response.getStatus(), this);
			}

      processSequenceObject(obj);

      if ( response.getStatusClass() == StatusClass.OK ){
        if ( logger.isDebugEnabled() ) {
          logger.debug("OUT "+obj.toString()+" finalized, submit successful: "+response.getStatus());
        }
      } else if ( response.getStatusClass() == StatusClass.Permanent ) {
        if ( logger.isDebugEnabled() ) {
          logger.debug("OUT "+obj.toString()+" finalized, permanent error received: "+response.getStatus());
        }
      } else {
        if ( logger.isDebugEnabled() ) {
          logger.debug("OUT "+obj.toString()+" finalized, unexpected status received: "+response.getStatus());
        }
      }
    } else {
      if ( logger.isDebugEnabled() ) {
        logger.debug("OUT conn: "+response.getConnectionName()+" seq: "+response.getSequenceNumber()+" not found in sent");
      }
    }

  }

  /**
   * Runs on the watchdog thread with the queue lock held, so status listeners called here run
   * under that lock too.
   */
  public synchronized void sendTimedOut(Integer sequenceNum)
  {
    OutgoingObject obj = submitted.remove(sequenceNum);
    if (obj != null) {

      // With the default max.retries of 1, an object whose count is still 0 is rescheduled; with
      // 0, no count passes this test.
      if ( obj.getRetries() < maxRetry ) {
        // USSD and forward-mode messages are never rescheduled, whatever the count; they are
        // reported as SUBMITFAIL and any sequence moves on.
        if (obj.getOutgoingMessage().hasUssdServiceOp()) {
          if ( logger.isDebugEnabled() ) {
            logger.debug("OUT "+obj.toString()+" sync send timed out, finalized (USSD could not be rescheduled)");
          }

          if(obj.getMessageStatusListener() != null) {
            obj.getMessageStatusListener().statusChanged(obj.getOutgoingMessage(),
                Status.SUBMITFAIL, this);
          }
          processSequenceObject(obj);
        } else if (obj.getOutgoingMessage().getEsmMessagingMode() == EsmMessagingMode.Forward) {
          // Нельзя ретраить FORWARD_MODE
          if ( logger.isDebugEnabled() ) {
            logger.debug("OUT "+obj.toString()+" sync send timed out, finalized (FORWARD_MODE could not be rescheduled)");
          }

          if(obj.getMessageStatusListener() != null) {
            obj.getMessageStatusListener().statusChanged(obj.getOutgoingMessage(),
                Status.SUBMITFAIL, this);
          }
          processSequenceObject(obj);

        } else  {
          // RetryTask sets the retry time and ordering; run() moves the object back to outQueue
          // once that time has passed.
          retryTasks.add(new RetryTask(obj));
          if ( logger.isDebugEnabled() ) {
            logger.debug("OUT "+obj.toString()+" sync send timed out, rescheduled, attempt: "+obj.getRetries());
          }
        }
      } else {
        if ( logger.isDebugEnabled() ) {
          logger.debug("OUT "+obj.toString()+" sync send timed out, finalized (max attempts value was reached)");
        }

        if(obj.getMessageStatusListener() != null) {
          obj.getMessageStatusListener().statusChanged(obj.getOutgoingMessage(),
              Status.SUBMITFAIL, this);
        }
        processSequenceObject(obj);
      }
    }
  }

  /**
   * Handles a non-final error response with the same decisions as sendTimedOut, but the listener
   * gets the response's own status and the lock covers only the map removal and the retryTasks
   * change.
   */
  public void updateOutgoingObject(PDU response)
  {
    OutgoingObject obj = null;
    synchronized (this) {
      obj = submitted.remove(response.getSequenceNum());
		}
    if (obj != null) {

      if (obj.getRetries() < maxRetry) {
        if (obj.getOutgoingMessage().hasUssdServiceOp()) {
          if ( logger.isDebugEnabled() ) {
            logger.debug("OUT "+obj.toString()+" send failed, finalized (USSD could not be rescheduled). Status: "+response.getStatus());
          }

          if(obj.getMessageStatusListener() != null) {
            obj.getMessageStatusListener().statusChanged(obj.getOutgoingMessage(),
                response.getStatus(), this);
          }
          processSequenceObject(obj);
        }
        else if (obj.getOutgoingMessage().getEsmMessagingMode() == EsmMessagingMode.Forward) {
          // Нельзя ретраить FORWARD_MODE
          if ( logger.isDebugEnabled() ) {
            logger.debug("OUT "+obj.toString()+" send failed, finalized (FORWARD_MODE could not be rescheduled)");
          }

          if(obj.getMessageStatusListener() != null) {
            obj.getMessageStatusListener().statusChanged(obj.getOutgoingMessage(),
                response.getStatus(), this);
          }
          processSequenceObject(obj);

        } else {
          synchronized (this) {
            retryTasks.add(new RetryTask(obj));
          }
          if ( logger.isDebugEnabled() ) {
            logger.debug("OUT "+obj.toString()+" send failed, rescheduled, attempt: "+obj.getRetries()+". Status: "+response.getStatus());
          }
        }
      } else {
        if ( logger.isDebugEnabled() ) {
          logger.debug("OUT "+obj.toString()+" send failed, finalized (max attempts value was reached). Status: "+response.getStatus());
        }

        if(obj.getMessageStatusListener() != null) {
          obj.getMessageStatusListener().statusChanged(obj.getOutgoingMessage(),
              response.getStatus(), this);
        }
        processSequenceObject(obj);
      }
    } else {
      if ( logger.isDebugEnabled() ) {
        logger.debug("OUT conn: "+response.getConnectionName()+" seq: "+response.getSequenceNumber()+" not found in sent. Status: "+response.getStatus());
      }
    }
  }

  public void setSenderMonitor(Object senderMonitor) {
    this.senderMonitor = senderMonitor;
  }

  /**
   * When getNextFromSequence returns true, the same object goes back through addOutgoingObject, so
   * it is sliced again and its retries are reset.
   */
  private void processSequenceObject(OutgoingObject obj)
  {
    if ( obj.hasSequence() && obj.getNextFromSequence()) {
      addOutgoingObject(obj);
    }
  }

  private String getStatus() {
    return "waiting: "+outQueue.size()+"; sent: "+submitted.size()+"; retry: "+retryTasks.size();
  }

  /**
   * Each pass moves at most one due RetryTask to outQueue and then skips the wait, so several due
   * tasks drain on consecutive passes.
   */
  public void run() {
    long lastnow = System.currentTimeMillis();
    long toSleep = 50;
    long now = lastnow;
    while (!isInterrupted()) {
      // The status is logged roughly once a second at debug level, outside the lock.
      if (now - lastnow >= 1000) {
          lastnow = now;
          if ( logger.isDebugEnabled() ) {
            logger.debug("OUT QUEUE STATUS: " + getStatus());
          }
      }
      synchronized (this) {
          // Keeps wait from getting 0, which blocks until notified, or a negative value, which
          // throws; both occur when the first task is already due.
          if (toSleep>0) {
            try {
              // wait releases the lock so other threads can enqueue and record responses; nothing
              // in this class notifies this monitor during the loop, so a new task is noticed only
              // at the next wake-up.
              this.wait(toSleep);
            } catch (InterruptedException e) {
              break;
            }
          }
          now = System.currentTimeMillis();
          // One second is the nap length when no retry task is pending.
          toSleep=1000;
          // проверяем есть ли объекты на перепосылку
          try {
              if (!retryTasks.isEmpty()) {
                  RetryTask item = retryTasks.first();
                  if (item.getRetryTime() <= now) { // current time is more than retry time
                      // просто перемещаем объект в очередь на отправку
                      retryTasks.remove(item);
                      putOutgoingObject(item.getOutgoingObject());
                      // если что была команда на переотправку
                      // то мы должны сразу проснуться и обработать её
                      toSleep = 0;
                  } else {
                    // Sleeps until the earliest task is due; a task due 60000 ms from now gives a
                    // 60000 ms wait.
                    toSleep = item.getRetryTime() - System.currentTimeMillis();
                  }
              }
          } catch (Throwable e) {
            // Failures are logged and the loop goes on.
            logger.error("Unexpected exception in Outqueue thread",e);
          }
      }
    }
    synchronized (this) {
      // Wakes shutdown(), which waits on this monitor for the loop to end.
      notifyAll();
    }
  }

  /**
   * Метод завершения работы очереди.
   */
  public void shutdown() {
    watchdog.shutdown();
    logger.info("Shutdown "+getName());
    synchronized (this) {
      // Skipped once the thread has ended, because no notifyAll would then arrive and wait would
      // not return.
      if (isAlive()) {
        interrupt();
        try {
          wait();
        } catch (InterruptedException e) {}
      }
    }
    logger.info("Shutdown "+getName()+" complete");
  }

  /**
   * The watched object is the PDU sequence number that messageSubmitted recorded in submitted.
   */
  class SubmitWatchDog extends WatchDog<Integer> {
    public SubmitWatchDog(String name, long timeout) {
      super(name, timeout);
    }
    @Override
    protected void expire(Integer object) {
      OutgoingQueueImpl.this.sendTimedOut(object);
    }
  }
}
