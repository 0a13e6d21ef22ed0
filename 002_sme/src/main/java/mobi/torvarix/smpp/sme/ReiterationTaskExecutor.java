/*
 * Runs a ReiterationTask on its own thread, passing it the incoming and outgoing queues on each
 * call. When execute returns false, the thread waits the reiteration period before trying again.
 * When it returns true, the thread waits the send interval if that is positive, then runs the task
 * again. stopService interrupts the thread and waits on this object's monitor until run has
 * cleared the task's resources and called notifyAll.
 */
package mobi.torvarix.smpp.sme;

import mobi.torvarix.smpp.api.processing.IncomingQueue;

import org.apache.log4j.Logger;

/**
 * ReiterationTask executor class. Task is fetched by interval when execute method returns false.
 */
public class ReiterationTaskExecutor extends Thread{

  static Logger logger = Logger.getLogger(ReiterationTaskExecutor.class);

  private IncomingQueue inQueue = null;
  private OutgoingQueue outQueue = null;
  private ReiterationTask task = null;

  public ReiterationTaskExecutor(IncomingQueue inQueue, OutgoingQueue outQueue, ReiterationTask task) throws InitializationException {
    if(inQueue==null) {
      throw new InitializationException("Could not construct InOutReiterationTaskExecutor with NULL incoming queue.");
    }
    if(outQueue==null) {
      throw new InitializationException("Could not construct InOutReiterationTaskExecutor with NULL outgoing queue.");
    }
    if(task == null) {
      throw new InitializationException("Could not construct InOutReiterationTaskExecutor with NULL task.");
    }
    // Object.wait throws on a negative timeout. A period of 0 means wait(0), which blocks until
    // the thread is notified or interrupted.
    if(task.getReiterationPeriod() < 0) {
      throw new InitializationException("Invalid reiteration period: " + task.getReiterationPeriod() + " in task: " + task.getName());
    }
    this.inQueue = inQueue;
    this.outQueue = outQueue;
    this.task = task;
    if(logger.isInfoEnabled()) logger.info("InOutReiterationTaskExecutor for task: " + task.getName() + " successfully created.");
  }

  public void startService(){
    start();
    if(logger.isInfoEnabled()) logger.info(task.getName()+" started.");
  }

  /**
   * The wait releases the monitor so that run can finish and call notifyAll.
   */
  public void stopService(){
    synchronized(this){
      if(isAlive()){
        interrupt();
        // If the calling thread is interrupted, the wait ends early and the interrupt is dropped.
        try{wait();}catch(InterruptedException ie){} // meaning interruption
      }
    }
    if(logger.isInfoEnabled()) logger.info(task.getName()+" stopped.");
  }

  public void run(){
    // isInterrupted leaves the flag set. A caught InterruptedException clears it, so the catch
    // blocks below must break out themselves.
    while(!isInterrupted()){
      try{
        if(!task.execute(inQueue, outQueue)) {
          synchronized(this) {
            try{
              wait(task.getReiterationPeriod());
            }catch(InterruptedException ie){
              break;
            }
            // Skips the send-interval wait after an empty run.
            continue;
          }
        }
        if(task.getSendInterval() > 0) {
          synchronized(this) {
            try{
              wait(task.getSendInterval());
            }catch(InterruptedException ie){
              break;
            }
          }
        }

      }catch(Throwable t){
        // After any Throwable, including Errors, the loop tries again at once with no pause.
        logger.error(task.getName()+" executing exception:", t);
      }
    }
    // clearing resources
    try{
      // Runs once after the loop ends, whether by break or by the interrupt flag.
      task.clearResources();
    }catch(Throwable t){
      logger.warn(task.getName()+" clearing resources exception:", t);
    }
    synchronized(this){
      // Wakes the thread blocked in stopService.
      notifyAll();
    }
  }

}
