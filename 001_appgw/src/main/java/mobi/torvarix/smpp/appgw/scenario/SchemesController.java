/*
 * Background thread that calls ScenariosManager.reload once per polling interval until it is
 * interrupted. shutdown and run coordinate through the thread object's own monitor: shutdown
 * interrupts the thread and waits on it, and run calls notifyAll on it as it exits. A reload
 * failure of any Throwable is logged, and the loop goes on.
 */
package mobi.torvarix.smpp.appgw.scenario;

import org.apache.log4j.Logger;

public class SchemesController extends Thread {
    private static Logger logger = Logger.getLogger(SchemesController.class);

    private long pollingInterval = 60000L; // default interval - 1 minute

    private ScenariosManager scenariosManager = null;

    public SchemesController(ScenariosManager sm, String name){
        this.setName(name);
        this.scenariosManager = sm;
        if(logger.isInfoEnabled())
            logger.info(getName() + " use default polling interval: " + pollingInterval + " millis");
        if(logger.isInfoEnabled())
            logger.info(getName() + " created.");
    }

    public SchemesController(ScenariosManager sm, String name, long pollingInterval){
        this.setName(name);
        // Intervals under 60000 ms keep the default: 30000 ends up as 60000, while 120000 is used
        // as given.
        if(pollingInterval < 60000L) {
            if(logger.isInfoEnabled())
                logger.info(getName() + " use default polling interval: " + this.pollingInterval + " millis");
        }
        else {
            if(logger.isInfoEnabled())
                logger.info(getName() + " use " + pollingInterval + ", polling interval.");
            this.pollingInterval = pollingInterval;
        }
        this.scenariosManager = sm;
        if(logger.isInfoEnabled())
            logger.info(getName() + " created.");
    }

    /**
     * The lock is held while interrupting, so run cannot reach its notifyAll until shutdown is
     * waiting. wait releases the lock and returns once run signals. When the thread is not alive,
     * nothing is waited for.
     */
    public void shutdown(){
        logger.info("Shutdown " + getName());
        synchronized(this){
            if(isAlive()){
                this.interrupt();
                try{
                    this.wait();
                }catch(InterruptedException e){
                    Thread.currentThread().interrupt();
                }
            }
        }
        logger.info("Shutdown " + getName() + " complete");
    }

    @Override
    public void run(){
        // Polling scenarios, reloading each time
        while(!interrupted()){
            // The first reload comes only after a full interval. An interrupt during the wait ends
            // the loop. One arriving during reload is seen by interrupted() at the top of the
            // loop, which clears the flag and exits.
            synchronized(this){
                try{
                    wait(pollingInterval);
                }catch(InterruptedException e){
                    break;
                }
            }
            try {
                scenariosManager.reload();
            } catch(Throwable t) {
                logger.error("ScenariosManager reload failed", t);
            }
        }
        // Wakes shutdown, which is waiting on this same monitor.
        synchronized(this){
            notifyAll();
        }
    }
}
