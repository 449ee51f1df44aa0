/*
 * Process-wide holder for the configuration and one shared Stats that starts and stops a single
 * PushQueueThread. init must run before startPushQueueThread, because the thread is built from the
 * params and connectionCreator stored there. The same Stats object is handed to every thread
 * started, so its counts carry across stop and restart.
 */
package com.calleren.mobile.emulator.service;

import com.calleren.dao.ConnectionCreator;
import com.calleren.mobile.api.MobileAutomationApiParams;
import com.calleren.utils.Stats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileEmulator {

    private static final Logger logger = LoggerFactory.getLogger(MobileEmulator.class);

    private PushQueueThread pushQueueThread;

    private MobileAutomationApiParams params;
    private ConnectionCreator connectionCreator;
    private boolean isInitiated = false;
    private Stats stats = new Stats();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static MobileEmulator instance = new MobileEmulator();

    public static MobileEmulator getInstance() {
        return instance;
    }

    /**
     * The first call wins; later calls keep the earlier params and connection creator.
     */
    public synchronized void init(MobileAutomationApiParams params, ConnectionCreator connectionCreator) {
        if (isInitiated) {
            return;
        }

        this.params = params;
        this.connectionCreator = connectionCreator;
        isInitiated = true;
    }

    /**
     * Being synchronized, two concurrent callers cannot both pass the null check and start two
     * threads.
     */
    public synchronized void startPushQueueThread() {
        if (pushQueueThread != null) {
            logger.info("PushQueueThread already running");
            return;
        }
        this.pushQueueThread = new PushQueueThread(this.params, this.connectionCreator, stats);
        this.pushQueueThread.start();
    }

    public void stopPushQueueThread() {
        if (pushQueueThread == null) {
            logger.info("PushQueueThread is not running");
            return;
        } else {
            // Stopping only sets a flag, and the thread leaves its loop at its next check. The
            // reference is cleared at once, so isRunning reports false and a new thread can start
            // while the old one is still winding down.
            pushQueueThread.setFinished(true);
            pushQueueThread = null;
            logger.info("MobileEmulator is stopping...");
        }

    }

    public String getName()
    {
        // Requires init first, since params is null until then.
        return this.params.getPushServiceUrl();
    }

    public boolean isRunning()
    {
        return pushQueueThread != null;
    }

    public Stats getStats() {
        return stats;
    }

    public MobileAutomationApiParams getParams() {
        return this.params;
    }
}
