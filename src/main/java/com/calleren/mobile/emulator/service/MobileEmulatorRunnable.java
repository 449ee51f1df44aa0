/*
 * Handles one pulled push notification as an emulated phone would. It looks up the device, reads
 * the behavior registered for it, fetches the session info, waits a random delay and then submits
 * an answer. Each stage is timed in a per-run Stats that is merged into the shared Stats in
 * finally, so early returns and failures are counted too. A static counter holds the number of
 * runs in progress, and PushQueueThread reads it to size its next pull. createLocationHeader maps
 * a location variant to a fixed point.
 */
package com.calleren.mobile.emulator.service;

import com.pidc.communication.beans.GetSessionInfoResponse;
import com.pidc.communication.beans.LocationHeader;
import com.calleren.dao.ConnectionCreator;
import com.calleren.dao.DeviceBean;
import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.mobile.api.MobileAutomationApiParams;
import com.calleren.utils.Stats;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileEmulatorRunnable implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(MobileEmulatorRunnable.class);

    /**
     * These statuses mean the session is already settled, so the run does not answer.
     */
    public interface SilentPushStatus {
        String APPROVED ="approved";
        String DENIED ="denied";
        String OTP ="otp";
    }

    /**
     * Each action carries the lowercase string form held in name.
     */
    public  enum UserAction {

        APPROVE ("approve"),
        DENY ("deny"),
        BLOCK ("block");

        private String name;


        public String getName() {
            return this.name;
        }

        UserAction(String name) {
            this.name = name;
        }
    }

    private static final String STARTED = "started";
    private static final String GET_DEVICE = "getDevice";
    private static final String GET_AUTH_FORM = "getAuthForm";
    private static final String VERIFY = "verifyUserInput";
    private static final String SUCCESS = "success";
    /**
     * min and max bound the answer delay in milliseconds, as used by run.
     */
    private int min;
    private int max;
    private MobileAutomationApiParams params;
    private PushNotification pushNotification;
    /**
     * Shared by every instance. run increments it at its start and decrements it in finally, so
     * the value is the number of runs currently between those two points.
     */
    private static final AtomicInteger counter = new AtomicInteger();
    private ConnectionCreator connectionCreator;
    private Stats stats;

    public MobileEmulatorRunnable(PushNotification pushNotification, int min, int max, MobileAutomationApiParams params, ConnectionCreator connectionCreator, Stats stats) {
        this.pushNotification = pushNotification;
        this.min = min;
        this.max = max;
        this.params = params;
        this.connectionCreator = connectionCreator;
        this.stats = stats;
    }

    @Override
    public void run() {
        // random answer delay within [min, max)
        Random random = new Random(Math.abs(System.currentTimeMillis()));

        // The delay falls in [min, max). With min 1000 and max 3000 it is 1000 to 2999 ms. If max
        // is not greater than min, the delay is min.
        final int waitInMillis = min + (max > min ? random.nextInt(max - min) : 0);
        // The per-run counters are kept apart from the shared Stats until the merge in finally.
        Stats localStats = new Stats().init(STARTED,
                GET_AUTH_FORM,
                GET_DEVICE,
                VERIFY,
                SUCCESS);
        // One random long per run, passed on to getSessionInfoResponse.
        long rand = random.nextLong();

        try {
            // STARTED is counted before anything that can fail, so started minus success shows how
            // many runs ended early.
            localStats.get(STARTED).inc();
            counter.incrementAndGet();
            logger.info(String.format("Start to emulate mobile [registration_id=%s] [session_id=%s]", pushNotification.getRegistrationId(), pushNotification.getSessionId()));
            MobileAutomationAPI mobileAutomationAPI = new MobileAutomationAPI(params, connectionCreator, this.stats);
            localStats.get(GET_DEVICE).start();
            DeviceBean deviceBean = mobileAutomationAPI.getDevice(pushNotification.getRegistrationId());
            localStats.get(GET_DEVICE).stop();
            // With no device found the run stops without answering; finally still merges the stats
            // and decrements the counter.
            if (deviceBean == null) {
                logger.error(String.format("Could not find device in TEST DB [registration_id=%s] [session_id=%s]", pushNotification.getRegistrationId(), pushNotification.getSessionId()));
                return; //no more test, we need a correct test DB
            }

            // The behavior must have been registered earlier in UserDeviceBehaviorContainer under
            // the same application id and fingerprint.
            UserDeviceBehavior userDeviceBehavior = UserDeviceBehaviorContainer.getInstance().getUserDeviceBehaviour(deviceBean.getApplicationId(), deviceBean.getDeviceFingerPrint());
            // NOT_AVAILABLE emulates an unreachable phone: no session info is fetched and no
            // answer is sent.
            if (MobileAutomationAPI.LocationVariant.NOT_AVAILABLE == userDeviceBehavior.getLocationVariant()) {
                logger.info(String.format("The mobile not available [registration_id=%s] [session_id=%s]", pushNotification.getRegistrationId(), pushNotification.getSessionId()));
                return; //the mobile is not available - do not answer
            }

            localStats.get(GET_AUTH_FORM).start();
            GetSessionInfoResponse getSessionInfoResponse = mobileAutomationAPI.getSessionInfoResponse(pushNotification.getRegistrationId(), pushNotification.getSessionId(), userDeviceBehavior.getEmulatedDevice(), rand, userDeviceBehavior.getLocationVariant());
            localStats.get(GET_AUTH_FORM).stop();
            // Without form data there is nothing to answer.
            if (getSessionInfoResponse.getFormData() == null) {
                logger.info(String.format("FML form NOT received [registration_id=%s] [session_id=%s]", pushNotification.getRegistrationId(), pushNotification.getSessionId()));
                return;
            } else{
                // Once the server reports approved, denied or otp, the session is settled and
                // answering would be redundant.
                if (SilentPushStatus.APPROVED.equals(getSessionInfoResponse.getResponseStatus())
                        || SilentPushStatus.DENIED.equals(getSessionInfoResponse.getResponseStatus())
                        || SilentPushStatus.OTP.equals(getSessionInfoResponse.getResponseStatus())) {
                    logger.info(String.format("The PingID server returns [status=%s] [registration_id=%s] [session_id=%s]. The mobile do nothing ", getSessionInfoResponse.getResponseStatus(), pushNotification.getRegistrationId(), pushNotification.getSessionId()));
                    return;
                } else if (getSessionInfoResponse.getResponseStatus() != 0) {
                    logger.info(String.format("The PingID server returns [response_status=%s] [error=%s] [registration_id=%s] [session_id=%s]. The mobile do nothing ", getSessionInfoResponse.getResponseStatus(), getSessionInfoResponse.getErrorDescription(), pushNotification.getRegistrationId(), pushNotification.getSessionId()));
                    return;
                }

            }
            // An interrupt here throws InterruptedException, which the Throwable catch logs before
            // finally runs.
            Thread.sleep(waitInMillis);


            localStats.get(VERIFY).start();
            logger.info(String.format("The request accepted [registration_id=%s] [session_id=%s] [delay_in_ms=%d]", pushNotification.getRegistrationId(), pushNotification.getSessionId(), waitInMillis));
            // The answer is driven by the whole behavior object, including its user action.
            mobileAutomationAPI.userSubmit(pushNotification.getRegistrationId(), pushNotification.getSessionId(), userDeviceBehavior);
            localStats.get(VERIFY).stop();

            // SUCCESS counts only runs that reached the submit without throwing.
            localStats.get(SUCCESS).inc();


        } catch (Throwable e) {
            // Any failure ends the run here, with the registration and session ids logged.
            logger.error(String.format("Thread is stopped for registration_id=%s and session_id=%s", pushNotification.getRegistrationId(), pushNotification.getSessionId()), e);
        } finally {
            // Merging in finally puts timings from partial runs into the shared totals as well.
            this.stats.join(localStats);
            // Decrementing in finally frees the slot on every path. Otherwise PushQueueThread
            // would see fewer free handlers each time a run failed.
            counter.decrementAndGet();
        }
    }

    /**
     * Read by PushQueueThread both for the ACTIVE stat and to work out free handlers.
     */
    public static int getActiveThreads() {
        return counter.get();
    }

    /**
     * A null device or a null variant gets the in-geofence location. NEAR_GEOFENCE and every other
     * variant share one other point. All cases use accuracy 200 and altitude 0.
     */
    public LocationHeader createLocationHeader(DeviceBean deviceBean, MobileAutomationAPI.LocationVariant locationVariant) {
        LocationHeader locationHeader = new LocationHeader();
        if (deviceBean == null || locationVariant == null) {
            fillLocationInGeofence(locationHeader);
        } else {
            switch (locationVariant) {
                case IN_GEOFENCE:
                    fillLocationInGeofence(locationHeader);
                    break;
                case NEAR_GEOFENCE:
                    locationHeader.setAccuracy(200f);
                    locationHeader.setAltitude(0d);
                    locationHeader.setLatitude(32.099455d);
                    locationHeader.setLongitude(34.817088d);
                    break;
                default:
                    locationHeader.setAccuracy(200f);
                    locationHeader.setAltitude(0d);
                    locationHeader.setLatitude(32.099455d);
                    locationHeader.setLongitude(34.817088d);

            }
        }

        return locationHeader;
    }

    /**
     * Shared by the null case and IN_GEOFENCE, so both produce the same point.
     */
    private void fillLocationInGeofence(LocationHeader locationHeader) {
        locationHeader.setAccuracy(200f);
        locationHeader.setAltitude(0d);
        locationHeader.setLatitude(32.0957987d);
        locationHeader.setLongitude(34.8469961d);
    }
}
