package mobi.torvarix.smpp.sme.traffic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Данный класс является контролером потока сообщений для Сессионных(только ussd PSSRInd).
 * Ограничивыет количество сессий для пар абонентов(абот - или).
 * Загрузка конфигурации производиться из файла, путь к которому передается в метод init.
 * Каждую минуту происходит категорная перезагрузка конфигурации, в случае ошибки выводиться
 * соотетствующие сообщение, без крашения приложения.
 */

public class MTSUralPersistentSessionTrafficController extends MTSUralSessionTrafficController{

    static Logger logger = Logger.getLogger(MTSUralPersistentSessionTrafficController.class);

    /**
     * Replaces the parent init. No config thread is started here, because the persistence thread
     * below reloads the config on every cycle. A missing or unreadable config still fails init
     * with IllegalArgumentException before any cache is read.
     */
    @Override
    public void init(String configFileName) throws IllegalArgumentException {
        this.configFileName = configFileName;
        loadConfig();
        // Only the file named for the current day is loaded, so a restart on a later day does not
        // bring back an earlier day's counters.
        File cacheFile = new File(getCacheFileName());
        if (cacheFile.exists()) {
            try {
                if (logger.isInfoEnabled()) {
                    logger.info("Loading traffic controller cache from " + cacheFile.getPath());
                }
                // readObject returns null if the file vanished after the exists check. The cache
                // then stays null and lastRdate stays -1, so the first checkMessage creates a
                // fresh map. A file holding something other than a HashMap ends in the
                // ClassCastException branch.
                cache = (HashMap) readObject(cacheFile);
                // the loaded cache belongs to today, so it must not be cleared on the first check
                if (cache != null) {
                    lastRdate = getCurrentRdate();
                }
            } catch (IOException e) {
                logger.error("Error while trying to load traffic controller cache, using empty: " + e, e);
                cache = new HashMap(50000);
            } catch (ClassCastException e) {
                logger.error("Error while trying to load traffic controller cache, using empty: " + e, e);
                cache = new HashMap(50000);
            }
        }
        // One instance saves the cache every minute. A second one is never started but is
        // registered as a JVM shutdown hook, so the last state is written on exit.
        new TCPersistenceController().startService();
        TCPersistenceController shutdownHook = new TCPersistenceController();
        shutdownHook.setShutdownHook(true);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    protected String getCacheFileName(){
        // The path is relative to the working directory. The name changes at midnight, so each
        // day's saves go to their own file.
        return "traffic/traffic.cache."+ getCurrentRdate();
    }

    class TCPersistenceController extends Thread {
        private boolean started = false;
        private long pollingInterval = 60000;
        private Object monitor = new Object();
        private Object shutmonitor = new Object();
        private boolean cacheSaveEnabled = true;
        private boolean isShutdownHook = false;

        public TCPersistenceController() {
            super();
            setName("TCPersistenceController");
            setDaemon(true);
            if (logger.isInfoEnabled()) {
                logger.info(getName() + " use default polling interval: " + pollingInterval + " millis");
            }

            if (logger.isInfoEnabled()) {
                logger.info(getName() + " created.");
            }
        }

        public void startService() {
            started = true;
            if (logger.isInfoEnabled()) {
                logger.info(getName() + " started.");
            }
            this.start();
        }

        /**
         * shutmonitor is taken before started is cleared, so run cannot send its final notify
         * until this thread is already waiting, and the notify is never lost.
         */
        public void stopService() {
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

        public boolean isStarted() {
            return started;
        }

        public boolean isShutdownHook() {
            return isShutdownHook;
        }

        public void setShutdownHook(boolean shutdownHook) {
            isShutdownHook = shutdownHook;
        }

        public void run() {

            for (; ;) {
                if (!isShutdownHook) {
                    try {
                        loadConfig();
                    } catch (IllegalArgumentException e) {
                        // A file missing or unreadable for a while keeps the previous criteria;
                        // the next cycle tries again.
                        logger.warn(getName() + " could not reload config: " + e.getMessage());
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info(getName() + " shutdown");
                    }
                }

                // An empty cache is not written, so it never overwrites a file saved earlier that
                // day, nor one still holding an earlier day's counts, which the first check of the
                // day clears. After the first IO error this instance stops saving for the rest of
                // its life.
                if (cacheSaveEnabled && cache != null && cache.size() > 0 && lastRdate == getCurrentRdate()) {
                    File cacheFile = new File(getCacheFileName());
                    if (logger.isInfoEnabled()) {
                        logger.info("Saving traffic controller cache into " + cacheFile.getPath());
                    }
                    try {
                        saveObject(cache, cacheFile);
                    } catch (IOException e) {
                        logger.error("IO Error while saving traffic controller cache: " + e, e);
                        cacheSaveEnabled = false;
                        logger.warn("Traffic controller cache saving disabled!");
                    }
                } else if (!cacheSaveEnabled) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Traffic controller disabled");
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Traffic controller cache is empty");
                    }
                }

                if (!isShutdownHook) {
                    synchronized (monitor) {
                        if (started) {
                            try {
                                // Wakes after one minute, or earlier when stopService clears
                                // started. An interrupt just starts the next cycle.
                                monitor.wait(pollingInterval);
                            } catch (InterruptedException e) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(getName() + " was interrupted.", e);
                                }
                            }
                            continue;
                        }
                    }
                    synchronized (shutmonitor) {
                        shutmonitor.notifyAll();
                    }
                    return;
                } else {
                    // The shutdown hook has saved the cache: it ends here, as the JVM waits for it.
                    return;
                }
            }
        }
    }

    /**
     * Replaces the whole file using Java serialization. Every key and value in the cache must be
     * serializable, otherwise writeObject throws an IOException and the caller turns saving off.
     */
    protected void saveObject(Object obj,File file) throws IOException {
        if ( file==null ) {
            throw new IOException("Invalid file argument: " + file);
        }
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(file.getAbsolutePath());
            oos = new ObjectOutputStream(new BufferedOutputStream(fos));
        } catch (IOException e) {
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException f) {
                    // do nothing
                }
            }
            throw e;
        }

        try {
            oos.writeObject(obj);
            if (logger.isInfoEnabled()) {
                logger.info("Object saved to filestore.");
            }
        } finally {
            oos.flush();
            oos.close();
        }
    }

    protected Object readObject(File file) throws IOException {
        if ( file==null ) {
            throw new IOException("Invalid file argument: " + file);
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file.getAbsolutePath());
            BufferedInputStream bis = new BufferedInputStream(fis);
            ois = new ObjectInputStream(bis);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException f) {
                    // do nothing
                }
                fis = null;
            }
            throw e;
        }

        Object obj = null;
        try {
            obj = ois.readObject();
            if (logger.isDebugEnabled()) {
                logger.debug("Object readed from filestore");
            }
        } catch (ClassNotFoundException e) {
            throw new IOException("Invalid object in file: " + file.getName());
        } finally {
            if(ois!=null) {
                try {
                    ois.close();
                } catch (IOException f) {
                // do nothing
                }
            }
        }
        return obj;
    }

}
