/*
 * Polls a push service in a loop and runs each returned notification as a MobileEmulatorRunnable
 * on a fixed pool. Each poll asks for only as many notifications as there are free handlers. The
 * pool size and the first request's count both come from getPushHandlersCount. Calling
 * setFinished, from MobileEmulator.stopPushQueueThread or after stop returns true, ends the loop,
 * and the pool is then shut down with a wait of up to five seconds. Pull timings, pulled counts
 * and the number of active runs go to the shared Stats.
 */
package com.calleren.mobile.emulator.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calleren.dao.ConnectionCreator;
import com.calleren.mobile.api.MobileAutomationApiParams;
import com.calleren.mobile.core.CommunicationManager;
import com.calleren.utils.Stats;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushQueueThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(PushQueueThread.class);

    private ExecutorService executorService;

    private static final String PULL_REQUESTS = "pullRequests";
    private static final String PULLED = "pulled";
    private static final String ACTIVE = "activeThreads";
    /**
     * Written from other threads, so it is read and written only through the synchronized
     * accessors.
     */
    private boolean finished;
    private MobileAutomationApiParams params;
    private ConnectionCreator connectionCreator;
    private Stats stats;

    public PushQueueThread(MobileAutomationApiParams params, ConnectionCreator connectionCreator, Stats stats){
        this.params = params;
        this.connectionCreator = connectionCreator;
        // Registers the three counter names on the shared Stats before run uses them.
        this.stats = stats.init(PULL_REQUESTS, PULLED, ACTIVE);
    }

    @Override
    public void run() {
        // The first pull asks for a full pool's worth, for example 10 when the handler count is
        // 10.
        String url = getUrl(this.params.getPushHandlersCount());
        // With no push service URL the thread ends before any pool is created. The try with the
        // shutdown code is not reached, so there is nothing to shut down.
        if(url == null){
            return;
        }
        logger.info("using push service url: '" + url + "'");



        // The pool size equals the handler count, matching the largest count ever requested.
        executorService = Executors.newFixedThreadPool(params.getPushHandlersCount());

        CommunicationManager communicationManager = new CommunicationManager(params.getBaseConnectionUrl(), params.getHttpConnectionTimeout(), params.getHttpReadTimeout(), params.getPingConnectionTimeout(), params.getPingReadTimeout());

        int loopsSinceLastLog = 0;
        int processed = 0;
        try {
            while (!isFinished()) {
                try {
                    stats.get(PULL_REQUESTS).start();
                    String body = communicationManager.sendSimpleRequest(url, "", 5000, 5000);
                    stats.get(PULL_REQUESTS).stop();

                    logger.debug("body='" + body + "'");
                    JsonParser parser = new JsonParser();
                    // The body must parse as a JSON object. If it does not, the error is logged in
                    // the Throwable catch and the next iteration retries with the same url.
                    JsonObject jsonObject = parser.parse(body).getAsJsonObject();
                    Gson gson = new Gson();
                    PushNotificationsQueue responseBody = gson.fromJson(jsonObject, PushNotificationsQueue.class);

                    if (responseBody != null && responseBody.getCount() > 0) {
                        logger.info("Got '" + responseBody.getCount() + "' notifications from push service");
                    }
                    // Records how many notifications this pull returned.
                    stats.get(PULLED).start(responseBody.getCount());

                    for (PushNotification pushNotification : responseBody.getNotifications()) {

                        logger.info("executing MobileEmulatorRunnable for " + pushNotification);
                        Runnable worker = new MobileEmulatorRunnable(pushNotification,
                                params.getPushAnswerDelayMin(), params.getPushAnswerDelayMax(), params, connectionCreator, stats);
                        // If every pool thread is busy, the worker waits in the pool's queue.
                        executorService.execute(worker);
                        processed++;

                        // This always returns false here. Subclasses can override it to stop after
                        // a given total, since processed counts across all pulls; polling then ends.
                        if (stop(processed)) {
                            setFinished(true);
                            break;
                        }
                    }


                    //wait until handlers are available
                    stats.get(PULLED).stop();
                    stats.get(ACTIVE).set(MobileEmulatorRunnable.getActiveThreads());
                    int availableHandlers;

                    // Sleeps at least 500 ms and repeats while no handler is free. For example, 10
                    // handlers with 7 active runs give 3, so the next pull asks for 3.
                    do{
                        Thread.sleep(500);
                        availableHandlers = params.getPushHandlersCount() - MobileEmulatorRunnable.getActiveThreads();
                    }while(availableHandlers == 0);


                    // Every iteration sleeps at least 500 ms, so 20 iterations take at least 10
                    // seconds, which the log line reports.
                    loopsSinceLastLog++;
                    if(loopsSinceLastLog == 20){
                        logger.info("I'm here. 10 seconds over.");
                        loopsSinceLastLog = 0;
                    }

                    // The next request asks only for the free handler count computed above.
                    url = getUrl(availableHandlers);

                } catch (InterruptedException ex) {
                    // An interrupt ends polling, as a stop does.
                    setFinished(true);
                } catch (Throwable ex) {
                    // Other failures are logged and polling continues. If the failure came before
                    // the last step, url is unchanged.
                    logger.error("Problem with a PUSH service", ex);
                }
            }
        }
        finally {
            try {
                // shutdown lets queued and running workers finish but accepts no new ones.
                // awaitTermination then returns after at most 5 seconds, even if some runs are
                // still going.
                this.executorService.shutdown();
                this.executorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.error("Wait of termination FAILED", e);
            }
        }
    }

    /**
     * Gets the running total across all pulls. Returning true stops polling after that
     * notification.
     */
    protected boolean stop(int counter){
        return false;
    }
    public synchronized boolean isFinished(){
        return finished;
    }
    public synchronized void setFinished(boolean finished){
        this.finished = finished;
    }


    /**
     * With count 3, the URL becomes the push service URL followed by ?count=3&env=<env>&tag=<tag>.
     * String.format inserts the values exactly as given.
     */
    public String getUrl(int count){
        if(this.params.getPushServiceUrl() == null){
            return null;
        }
        return String.format("%s?count=%d&env=%s&tag=%s", this.params.getPushServiceUrl(), count, this.params.getEnv(), this.params.getPushTag());
    }
}
