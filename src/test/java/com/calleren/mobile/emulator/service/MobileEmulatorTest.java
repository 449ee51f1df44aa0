/*
 * Runs the mobile emulator's push queue against a sign-in server object with two paired devices,
 * and checks that it answers one pushed authentication, stops its threads on request and counts
 * its work. behave registers each device's behavior before the emulator starts, so the queue can
 * find it when a push arrives. A one-element Thread array lets a behavior report which thread read
 * its location, so the test can join that worker after stopping. count reads one timer's count
 * from the emulator's stats JSON.
 */
package com.calleren.mobile.emulator.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.calleren.TestSupport;
import com.calleren.dao.ConnectionCreator;
import com.calleren.dao.DeviceBean;
import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.mobile.api.MobileAutomationAPI.LocationVariant;
import com.calleren.mobile.api.MobileAutomationApiParams;
import com.calleren.mobile.api.model.EmulatedDevice;
import com.calleren.mobile.core.Onboarding.OnboardingType;
import com.calleren.mobile.emulator.service.MobileEmulatorRunnable.UserAction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.SignInServerStandIn;

class MobileEmulatorTest {

    /**
     * Used both to pair the devices and as the key of their behaviors in the container.
     */
    static final String APP = "app-push-test";

    /**
     * Builds an approving behavior with the given location and registers it under the device's
     * fingerprint. Each call of getLocationVariant stores the calling thread in worker[0], so the
     * last thread to ask wins, and the slot stays null if none asks; an array is used because the
     * anonymous class can only capture an effectively final variable.
     */
    static UserDeviceBehavior behave(DeviceBean device, LocationVariant location, Thread[] worker) {
        UserDeviceBehavior behavior = new UserDeviceBehavior() {
            @Override
            public LocationVariant getLocationVariant() {
                worker[0] = Thread.currentThread();
                return super.getLocationVariant();
            }
        };
        behavior.setEmulatedDevice(EmulatedDevice.createDefaultEmulatedDevice(APP, OnboardingType.PUSHLESS_AND_UPDATE_REG_ID));
        behavior.setUserActionType(UserAction.APPROVE);
        behavior.setLocationVariant(location);
        UserDeviceBehaviorContainer.getInstance().addUserDeviceBehavior(APP, device.getDeviceFingerPrint(), behavior);
        return behavior;
    }

    /**
     * Expects stats shaped like {"pulled":{"count":2}}; a missing timer makes getAsJsonObject
     * return null, and the next call throws NullPointerException.
     */
    static long count(JsonObject stats, String timer) {
        return stats.getAsJsonObject(timer).get("count").getAsLong();
    }

    @Test
    void answersPushedAuthenticationsInTheBackgroundAndStops() throws Exception {
        SignInServerStandIn standIn = TestSupport.standIn();
        MobileAutomationApiParams params = TestSupport.params();
        ConnectionCreator database = TestSupport.database();
        MobileAutomationAPI api = new MobileAutomationAPI(params, database);
        DeviceBean answering = TestSupport.pair(api, APP, OnboardingType.PUSHLESS_AND_UPDATE_REG_ID);
        DeviceBean away = TestSupport.pair(api, APP, OnboardingType.PUSHLESS_AND_UPDATE_REG_ID);
        // Only the answering device's worker is kept; the away device gets a throwaway array
        // because its thread is never joined.
        Thread[] worker = new Thread[1];
        behave(answering, LocationVariant.IN_GEOFENCE, worker);
        behave(away, LocationVariant.NOT_AVAILABLE, new Thread[1]);
        standIn.pullNotifications(Integer.MAX_VALUE);

        MobileEmulator emulator = MobileEmulator.getInstance();
        emulator.init(params, database);
        emulator.startPushQueueThread();
        assertTrue(emulator.isRunning());
        String answered = standIn.startAuthentication(answering.getDeviceId());
        String unanswered = standIn.startAuthentication(away.getDeviceId());
        // Polls at most 100 times with 200 ms sleeps, about 20 seconds, and leaves early once an
        // answer is recorded; the assert below fails if none ever is.
        for (int i = 0; i < 100 && standIn.answerOf(answered) == null; i++) {
            Thread.sleep(200);
        }
        assertEquals("approve", standIn.answerOf(answered));

        // The queue thread is looked up among live threads before stopping, since a thread that
        // has ended no longer appears there; get() throws NoSuchElementException if no
        // PushQueueThread is running.
        Thread queueThread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof PushQueueThread).findFirst().get();
        emulator.stopPushQueueThread();
        assertFalse(emulator.isRunning());
        // A join with a timeout returns quietly when time runs out, so the isAlive asserts are
        // what catch a thread that did not stop. worker[0] is null here if the answering
        // behavior's location was never read, and join then throws NullPointerException.
        queueThread.join(15000);
        worker[0].join(5000);
        assertFalse(queueThread.isAlive());
        assertFalse(worker[0].isAlive());

        assertNull(standIn.answerOf(unanswered));
        // getStats() is turned back into JSON text and reparsed with Gson. Both authentications
        // were pulled and started, but only the IN_GEOFENCE device's one counts as success, and
        // the NOT_AVAILABLE one got no answer.
        JsonObject stats = JsonParser.parseString(emulator.getStats().toString()).getAsJsonObject();
        assertEquals(2, count(stats, "pulled"));
        assertEquals(2, count(stats, "started"));
        assertEquals(1, count(stats, "success"));
    }
}
