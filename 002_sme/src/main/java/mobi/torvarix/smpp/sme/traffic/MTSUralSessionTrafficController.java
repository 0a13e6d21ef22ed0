package mobi.torvarix.smpp.sme.traffic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.Status;
import mobi.torvarix.smpp.api.types.UssdServiceOp;

import org.apache.log4j.Logger;

/**
 * Данный класс является контролером потока сообщений для Сессионных(только ussd PSSRInd).
 * Ограничивыет количество сессий для пар абонентов(абот - или).
 * Загрузка конфигурации производиться из файла, путь к которому передается в метод init.
 * Каждую минуту происходит категорная перезагрузка конфигурации, в случае ошибки выводиться
 * соотетствующие сообщение, без крашения приложения.
 */

public class MTSUralSessionTrafficController extends AbstractTrafficController{

    static Logger logger = Logger.getLogger(MTSUralSessionTrafficController.class);

    /**
     * Maps a source address to a map of destination address to TrafficControllerCacheObject. The
     * whole map is replaced when the day changes.
     */
    protected HashMap cache = null;
    private HashMap critarias = null;
    /**
     * The day of the last cache clear, in yyyyMMdd form. The value -1 forces a clear on the first
     * check.
     */
    protected long lastRdate = -1;
    protected String configFileName = null;
    /**
     * -1 never equals a real modification time, so the first loadConfig always parses the file.
     */
    private long configModificationTime = -1;



    /**
     * Loads once here so a bad config fails init. The thread then rechecks the file every minute.
     */
    public void init(String configFileName) throws IllegalArgumentException {
        this.configFileName = configFileName;
        loadConfig();
        new TCConfigController().startService();
    }

    protected  void loadConfig() throws IllegalArgumentException {
        File configFile = null;
        try{
            // The name is looked up as a class-path resource and must resolve to a plain file. A
            // missing resource ends in the catch and becomes an IllegalArgumentException.
            configFile = new File(this.getClass().getClassLoader().getResource(configFileName).getPath());
            if(configModificationTime == configFile.lastModified()) return;
            // Recorded before parsing, so a file that fails to parse is not retried until its
            // modification time changes again.
            configModificationTime = configFile.lastModified();
        }catch (Exception e){
            throw new IllegalArgumentException("Could not get config file: "+e.getMessage());
        }
        if(logger.isInfoEnabled())logger.info("Load config from: "+configFile.getName()+" ...");
        try {
            // Built aside and swapped in only after the whole file is read. checkMessage therefore
            // never sees a half-filled map, and a failed read keeps the previous criteria.
            HashMap _criterias = new HashMap(1);
            BufferedReader br = new BufferedReader(new FileReader(configFile));
            String line = null;
            while (( line = br.readLine())!=null){
                if(line.startsWith("#") || line.trim().length() == 0)continue;
                try{
                    TrafficControllerCriteria criteria = new TrafficControllerCriteria();
                    criteria.init(line);
                    // Keyed by service, so a later line for the same service replaces the earlier
                    // one.
                    TrafficControllerCriteria oldCriteria = (TrafficControllerCriteria)_criterias.put(criteria.getService(), criteria);
                    if(logger.isInfoEnabled()){
                        logger.info("Added barrier: service: "+criteria.getService()+"; barrier: "+criteria.getBarrier()+";interval: "+criteria.getInterval()+"; error: "+criteria.getErrorCode()+"; text: "+criteria.getText() );
                    }
                    if(oldCriteria != null)logger.warn("This barrier replace previous one: service: "+oldCriteria.getService()+"; barrier: "+oldCriteria.getBarrier()+";interval: "+oldCriteria.getInterval()+"; error: "+oldCriteria.getErrorCode()+"; text: "+oldCriteria.getText() );
                }catch (IllegalArgumentException e){
                    logger.warn("Barrier "+line.trim()+" ignored" , e);
                }
            }
            br.close();
            critarias = _criterias;
            if(logger.isInfoEnabled())logger.info("Config loaded.") ;
        } catch (Exception e) {
            logger.error("Config loading failed." , e);
            throw new IllegalArgumentException("Could not read config from "+configFile.getName()+": "+e.getMessage());
        }

    }

    public TrafficControllerCheckResponse checkMessage(Message message){
        // With no criteria every message passes, and the cache is neither touched nor cleared for
        // the new day.
        if(critarias == null || critarias.isEmpty()) return new TrafficControllerCheckResponse(Status.OK, null);
        if(lastRdate < getCurrentRdate()){
             if(logger.isInfoEnabled())logger.info("Clear cache.");
             cache = new HashMap(50000);
             lastRdate = getCurrentRdate();
        }
        // Criteria are chosen by destination address, and counters are kept per source and
        // destination pair.
        TrafficControllerCriteria criteria = (TrafficControllerCriteria)critarias.get(message.getDestinationAddress().toString());
        if(criteria == null || !criteria.isControlMessage(message)){
            return new TrafficControllerCheckResponse(Status.OK, null);
        }
        TrafficControllerCacheObject co;
        HashMap abonentCache = (HashMap)cache.get(message.getSourceAddress());
        if(abonentCache != null && abonentCache.containsKey(message.getDestinationAddress())){
            co = (TrafficControllerCacheObject)abonentCache.get(message.getDestinationAddress());
            if(co.isCurrent()){
                co.update();
            }else {
                co.reset();
            }
        }else{
            if(abonentCache == null) abonentCache = new HashMap(1);
            co = new TrafficControllerCacheObject(message, criteria.getInterval());
            abonentCache.put(message.getDestinationAddress(), co);
            cache.put(message.getSourceAddress(), abonentCache);
            // The size counts source addresses only. Once it is past 10000, the warning repeats
            // for every new pair.
            if(cache.size() > 10000) logger.warn("WARNING! Cache size is more then 10000!");
        }
        // Only a counter strictly above the barrier blocks. Only PSSRInd is rejected, and other
        // messages over the limit pass. The text goes out with the first rejection only; later
        // rejections carry just the error code.
        if(co.getCounter()> criteria.getBarrier()){
            if(message.hasUssdServiceOp() && message.getUssdServiceOp() == UssdServiceOp.PSSRInd){
                if(logger.isInfoEnabled())logger.info("TrafficController rejects request from: "+co.getSource()+" to : "+co.getDestination()+"; date: "+co.getRdate()+"; counter="+co.getCounter()+"; status="+criteria.getErrorCode()+( (co.isNotified()) ? "" : "; SMS="+criteria.getText()) );
                if(!co.isNotified()) {
                    co.notified();
                    return new TrafficControllerCheckResponse(criteria.getErrorCode(), criteria.getText());
                }else
                    return new TrafficControllerCheckResponse(criteria.getErrorCode(), null);
            }
            if(logger.isInfoEnabled())logger.info("TrafficController lets request pass (not start of session). Request from: "+co.getSource()+" to : "+co.getDestination()+"; date: "+co.getRdate()+"; counter="+co.getCounter()+"; status="+criteria.getErrorCode()+( (co.isNotified()) ? "" : "; SMS="+criteria.getText()) );
            return new TrafficControllerCheckResponse(Status.OK, null);
        }

        return new TrafficControllerCheckResponse(Status.OK, null);
    }


    class TCConfigController extends Thread {
        private boolean started = false;
        private long pollingInterval = 60000;
        private Object monitor = new Object();
        private Object shutmonitor = new Object();

        public TCConfigController() {
            super();
            setName("TCConfigController");
            setDaemon(true);
            if(logger.isInfoEnabled())logger.info(getName() + " use default polling interval: " + pollingInterval + " millis");
            if(logger.isInfoEnabled())logger.info(getName() + " created.");
        }
        public void startService() {
            started = true;
            if(logger.isInfoEnabled())logger.info(getName() + " started.");
            this.start();
        }
        public void stopService() {
            synchronized (shutmonitor) {
                synchronized (monitor) {
                    started = false;
                    monitor.notifyAll();
                }
                try {
                    shutmonitor.wait();
                } catch (InterruptedException e) {
                    logger.warn(getName()+" shutting down exception:",e);
                }
            }
        }
          public boolean isStarted() {
            return started;
          }
        public void run() {

            for (; ;) {

                try {
                    loadConfig();
                } catch (IllegalArgumentException e) {
                    // A file missing or unreadable for a while keeps the previous criteria; the
                    // next cycle tries again.
                    logger.warn(getName() + " could not reload config: " + e.getMessage());
                }

                synchronized (monitor) {
                    // started is false only after stopService has run. The loop then notifies the
                    // waiting thread and ends.
                    if (started) {
                        try {
                            monitor.wait(pollingInterval);
                        } catch (InterruptedException e) {
                            if(logger.isDebugEnabled())logger.debug(getName()+" was interrupted.", e);
                        }
                        continue;
                    }
                }
                synchronized (shutmonitor) {
                    shutmonitor.notifyAll();
                }
                return;
            }
        }
    }


}
