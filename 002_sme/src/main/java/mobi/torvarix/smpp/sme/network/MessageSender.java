/*
 * Runs a worker thread that takes outgoing objects from an OutgoingQueueImpl, picks a connection
 * for each message and sends it through the SmppClient. The monitor object is handed to the queue
 * at construction, and run waits on it whenever the queue is empty or the service has stopped. In
 * sync mode each send holds the SyncObject until its lock is cleared or a timeout passes;
 * getSendMonitor exposes that object. startService starts the thread, and stopService blocks until
 * run has exited.
 */
package mobi.torvarix.smpp.sme.network;

import mobi.torvarix.smpp.api.SmppClient;
import mobi.torvarix.smpp.api.SmppException;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.processing.LicenseController;
import mobi.torvarix.smpp.api.types.Status;

import org.apache.log4j.Logger;

public class MessageSender extends Thread{

    static Logger logger = Logger.getLogger(MessageSender.class);

    /**
     * Shared state for synchronous sends: the connection name, sequence number, locked flag and
     * status of the message in flight.
     */
    private SyncObject sendMonitor = new SyncObject();
    private boolean started = false;

    private long pollingInterval = 1000;

    private OutgoingQueueImpl outQueue = null;

    private SmppClient multiplexor;

    private Object monitor = new Object();
    private Object shutmonitor = new Object();
    
    /**
     * Defaults: wait up to 10 s for a sync response, pause 10 s after a throttled status, and no
     * pause between sends.
     */
    private long syncSendTimeout = 10000;
    private long throttledErrorDelay = 10*1000;
    private long sendDelay = 0;
    
    private ConnectorsMapping connectorsMapping = null;

    private LicenseController licenseController = null;

    public MessageSender(OutgoingQueueImpl outQueue, SmppClient multiplexor, String name, long pollingInterval) {
        this(outQueue, multiplexor, name, pollingInterval, null);
    }

    public MessageSender(OutgoingQueueImpl outQueue, SmppClient multiplexor, String name, long pollingInterval, LicenseController licenseController) {

        this.setName(name);
        // Only intervals above 1000 ms are taken; for example, 500 leaves the default of 1000.
        if (pollingInterval > 1000) this.pollingInterval = pollingInterval;
        this.outQueue = outQueue;

        this.multiplexor = multiplexor;
        outQueue.setSenderMonitor(monitor);

        connectorsMapping = new ConnectorsMapping();
        this.licenseController = licenseController;

    }

    public void enableSyncMode(boolean syncMode) {
        sendMonitor.setSyncMode(syncMode);
    }

    public void setSyncSendTimeout(long syncSendTimeout) {
        // The accepted range is 1 to 59999 ms; any other value keeps the current timeout.
        if(syncSendTimeout > 0 && syncSendTimeout < 60000)
            this.syncSendTimeout = syncSendTimeout;
        else logger.warn("Illegal syncronized send timeout value=" + syncSendTimeout + ", use default: " + this.syncSendTimeout);
    }

    /**
     * Устанавливает паузу между отправлениями сообщений. По умолчанию, без паузы (0мсек.)
     * @param sendDelay пауза в миллисекундах.
     */
    public void setSendDelay(long sendDelay) {
        if(sendDelay >= 0 && sendDelay <= 60000)
            this.sendDelay = sendDelay;
        else logger.warn("Illegal send delay value=" + sendDelay + ", use default: " + this.sendDelay);
    }

    /**
     * Not range-checked; zero or a negative value turns off the pause after a throttled status.
     */
    public void setThrottledErrorDelay(long throttledErrorDelay) {
        this.throttledErrorDelay = throttledErrorDelay;
    }
    
    public void startService() {
        // started is set before the thread starts, so run does not see false and exit at once.
        started = true;
        super.start();
    }

    public void stopService() {
        // shutmonitor is held while started is cleared and is released only by wait, so run cannot
        // notify it before this thread is waiting and the signal is not lost. Clearing started
        // under monitor and notifying wakes run from its polling wait.
        synchronized (shutmonitor) {
            synchronized (monitor) {
                started = false;
                monitor.notifyAll();
            }
            try {
                shutmonitor.wait();
            } catch (InterruptedException e) {
                logger.warn(getName() + " shutting down exception:", e);
            }
        }
    }

    public void run() {

        while (true) {

            OutgoingObject obj;
            // Once started is false the queue is no longer polled, so any objects still queued
            // stay there when the thread exits.
            if (!started || (obj = outQueue.getOutgoingObject()) == null) {

                synchronized (monitor) {
                    if (started) {
                        try {
                            monitor.wait(pollingInterval);
                        } catch (InterruptedException e) {
                            if (logger.isDebugEnabled()) logger.debug(getName() + " was interrupted.", e);
                        }
                    } else {
                        synchronized (shutmonitor) {
                            shutmonitor.notifyAll();
                        }
                        return;
                    }
                }

            } else {

            	Message msg = obj.getOutgoingMessage();
                try {

                    // Without a license controller every message is sent; a refused message goes
                    // back through restoreOutgoingObject.
                    if (licenseController == null || licenseController.registerOutgoingMessage(obj.getOutgoingMessage())) {

                        String connector = msg.getConnectionName();
                        // Route lookup order: the connection name already on the message, then the
                        // part of the source address after its last colon (abc:77 gives 77), then
                        // the destination address. No match raises SmppException, which is logged
                        // before the loop moves on.
                        if (connector == null) {

                            String connectorName = msg.getSourceAddress().getAddress();
                            int pos = connectorName.lastIndexOf(':');
                            if (pos > -1) connectorName = connectorName.substring(pos+1);
                            connector = multiplexor.lookupConnection(connectorName);

                        }
                        if (connector == null)
                            connector = multiplexor.lookupConnection(msg.getDestinationAddress());

                        if (connector == null) {
                            throw new SmppException("No route found for message from " + msg.getSourceAddress() + " to " + msg.getDestinationAddress());
                        }

                        // ConnectorsMapping may replace the chosen name; the sequence number is
                        // assigned after that, so the object passed to messageSubmitted already
                        // carries the final connection and number.
                        String mappedConnectorName = connectorsMapping.getConnector(connector, msg);
                        msg.setConnectionName(mappedConnectorName);
                        msg.assignSequenceNumber();

                        outQueue.messageSubmitted(obj);

                        if(sendMonitor.isSyncMode()) {

                        	// The fields are set and the message is sent while holding
                        	// sendMonitor, and wait releases it, so any thread synchronizing on
                        	// sendMonitor can only act once this thread is waiting.
                        	synchronized (sendMonitor) {

	                        	sendMonitor.setConnName(msg.getConnectionName());
	                        	sendMonitor.setSeqNum(msg.getSequenceNum());
	                        	sendMonitor.setLocked(true);
	                        	
	                            multiplexor.send(msg);
	                    	
		                    	try {
									sendMonitor.wait(syncSendTimeout);
								} catch (InterruptedException e) {
									logger.error(getName() + " was interrupted: ", e);
								}
		                    	
		                    	// A lock still set after the wait means nothing cleared it in
		                    	// time, and the sequence number is reported to sendTimedOut.
		                    	if(sendMonitor.isLocked()) {
		                    		logger.warn("Sync sent timeout reached, cid: " 
		                    						+ sendMonitor.getConnName() + "; sn: " + sendMonitor.getSeqNum());
		                    		outQueue.sendTimedOut(sendMonitor.getSeqNum());
		                    	} else {
			                    	if (logger.isDebugEnabled()) 
			                    		logger.debug("Sync sent completed, cid: " + sendMonitor.getConnName()
			                    				+ "; sn: " + sendMonitor.getSeqNum()
			                    				+ "; status: " + sendMonitor.getStatus());
		                    	}
		                    	
		                        // A throttled status adds a further pause before the next send,
		                        // still holding sendMonitor.
		                        if(sendMonitor.getStatus() == Status.THROTTLED.getStatus() && throttledErrorDelay > 0) {
		                        	try {
									sendMonitor.wait(throttledErrorDelay);
								} catch (InterruptedException e) {
									logger.warn(getName() + " was interrupted during throttled error delay.", e);
								}}

		                    	sendMonitor.clean();
		                    	
                        	}                       	
                        	
                        } else {
                        	multiplexor.send(msg);
                        }
                        
                        // The pause between sends applies in both modes and only after a message
                        // was actually sent.
                        if(sendDelay > 0) {
                        	synchronized (sendMonitor) {
                            try {
								sendMonitor.wait(sendDelay);
							} catch (InterruptedException e) {
								logger.warn(getName() + " was interrupted during send delay.", e);
							}}
                        }

                    } else {
                    	logger.warn(msg.getType() + " for " + msg.getDestinationAddress() + " blocked by license manager!");
                        outQueue.restoreOutgoingObject(obj);
                    }
                
                } catch (SmppException e) {
                    logger.warn("Could not send message: " + msg.toString(), e);
                    continue;
                }

            }

        }

    }
    
    public SyncObject getSendMonitor() {
		return sendMonitor;
	}
    
}
