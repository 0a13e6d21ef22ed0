/*
 * Counts incoming and outgoing messages and, at each ten-second wall-clock boundary, moves the
 * counts into a ring of per-interval rows, logging the whole ring at info level each time its last
 * row is filled. The register methods bump `counter` under its lock and always return true. The
 * `run` loop sleeps on `monitor` until the next multiple of 10,000 ms, calls `check` to roll the
 * counts into `info`, then sleeps again. `init` must be called to size the ring and start the
 * thread, which starts only when info logging is enabled.
 */
package mobi.torvarix.smpp.sme.network;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.processing.LicenseController;
import mobi.torvarix.smpp.sme.InitializationException;
import mobi.torvarix.utils.PropertyUtils;

import org.apache.log4j.Logger;

/**
 *    Класс, представляющий поток мониторинга нагрузки.
 *    Настройки:
 *    info.depth - глубина информации в десятках секунд
 */
public class PerformanceMonitor extends Thread implements LicenseController {

    static Logger logger = Logger.getLogger(PerformanceMonitor.class);

    private final Object monitor = new Object();
    /**
     * Current time in ten-second units (ms / 10000); `check` compares against it to detect that a
     * new interval began.
     */
    private long lastct = -1; //10's seconds
    private final int[] counter = new int[]{0,0};
    /**
     * Each row holds {incoming, outgoing} for one ten-second interval; the default six rows cover
     * one minute.
     */
    private int[][] info = new int[6][2];
    private int infoIndex = 0;

    public PerformanceMonitor() {
        setName("PerformanceMonitor");
        lastct = getCurrentTS(10000);
    }

    public void init(Properties config) throws InitializationException {
        try {
            int id = PropertyUtils.getIntProperty(config, "info.depth", 6);
            // A value of 1 or less keeps the six-row default; for example, info.depth=12 gives a
            // 120-second ring.
            if (id > 1) {
                info = new int[id][2];
            }
        } catch (Exception e) {
            logger.error("Could not load " + getName() + ".properties file.", e);
        }
        if (logger.isDebugEnabled()) {
           logger.debug(getName() + " use " + (info.length * 10) + " seconds information interval.");
        }
        // The thread is useful only when info output is on, since `getInfo` is logged at info
        // level.
        if (logger.isInfoEnabled()) {
           start();
           logger.info(getName() + " started.");
        } else {
           logger.warn(getName() + " not started! Info mode disabled.");
        }
    }


    public boolean registerIncomingMessage(Message msg, boolean isRejectable) {
        synchronized(counter) {
            // Counting is skipped while info logging is off.
            if (logger.isInfoEnabled())  counter[0]++;
        }
        return true;
    }

    public boolean registerOutgoingMessage(final Message msg, boolean isRejectable) {
        synchronized (counter) {
            if (logger.isInfoEnabled()) counter[1]++;
        }
        return true;
    }

    private boolean check() {
        synchronized (counter) {
            long ct = System.currentTimeMillis();
            // Example: ct=1,234,567,890,123 gives 123,456,789; with lastct 123,456,788 a new
            // interval has begun. Only one row is written per call, however many intervals passed.
            if (ct/10000 > lastct) {
                // Wrapping before the write keeps the index in range, and lets `infoIndex` stay
                // equal to `info.length` right after the last row is written, which is what
                // `check` reports.
                if (infoIndex == info.length) {
                    infoIndex = 0;
                }
                info[infoIndex][0] = counter[0];
                info[infoIndex][1] = counter[1];
                infoIndex++;
                lastct = getCurrentTS(10000);
                counter[0] = 0;
                counter[1] = 0;
            }
        }
        return infoIndex == info.length;
    }

    private String getInfo() {
        StringBuilder sb = new StringBuilder("[IN;OUT]: ");
        for (int i=0; i<info.length; i++) {
            // Labels are row positions times ten seconds (0, 10, 20…), not the age of the data,
            // e.g. "0:[5;4] 10:[3;3]".
            sb.append(i*10).append(":[").append(info[i][0]).append(';').append(info[i][1]).append("] ");
        }
        return sb.toString().trim();
    }

    public void run() {
        long ct = System.currentTimeMillis();
        // Milliseconds to the next multiple of ten seconds; e.g. a time ending in 3,400 ms gives
        // 6,600 ms.
        long delay = ((ct/10000)+1)*10000-ct;
        if (delay>0) {
            synchronized (monitor) {
                try {
                    monitor.wait(delay);
                } catch (InterruptedException e) {
                    logger.warn(getName() + " was interrupted.", e);
                    return;
                }
            }
        }
        // The loop, and so the thread, ends once info logging is turned off or the thread is
        // interrupted.
        while (logger.isInfoEnabled())  {

            if (check()) {
                logger.info(getInfo());
            }

            synchronized(monitor) {
                try {
                    ct = System.currentTimeMillis();
                    // Recomputed from the clock after logging so the wake-ups stay aligned to
                    // ten-second boundaries.
                    delay = ((ct/10000)+1)*10000 - ct;
                    if (delay>0) {
                        monitor.wait(delay);
                    }
                } catch (InterruptedException e) {
                    logger.warn(getName() + " was interrupted.", e);
                    return;
                }
            }
        }
    }

    private static long getCurrentTS(int depth) {
        return System.currentTimeMillis()/depth;
    }
}
