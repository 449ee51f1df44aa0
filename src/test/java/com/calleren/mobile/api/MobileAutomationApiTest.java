/*
 * Exercises MobileAutomationAPI end to end against the SignInServerStandIn server and the database
 * from TestSupport, with one server and one API object shared by all tests. Most tests pair a
 * fresh device first, each with a new fingerprint, so no test relies on another's rows. Status 0
 * means success throughout; server refusals come back as the server's own status, while calls that
 * fail locally, on a bad signature, an HTTP error or an unknown device, come back as -1, except
 * add-service, which answers -11 for an unknown device.
 */
package com.calleren.mobile.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPairGenerator;

import org.accells.util.encryption.AccellsSecurityUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calleren.TestSupport;
import com.calleren.dao.DeviceBean;
import com.calleren.exceptions.BaseException;
import com.calleren.mobile.api.model.EmulatedDevice;
import com.calleren.mobile.api.model.GetOtpResponse;
import com.calleren.mobile.api.model.StartPairingResponse;
import com.calleren.mobile.core.Onboarding;
import com.calleren.mobile.core.Onboarding.OnboardingType;
import com.calleren.mobile.emulator.DeviceState;
import com.calleren.mobile.emulator.service.MobileEmulatorRunnable.UserAction;
import com.calleren.mobile.emulator.service.UserDeviceBehavior;
import com.google.gson.JsonObject;
import com.pidc.communication.beans.GetSessionInfoResponse;
import com.pidc.communication.beans.IgnoreDeviceResponse;

import standin.SignInServerStandIn;

class MobileAutomationApiTest {

    /**
     * An application id of its own, apart from the emulator tests', so stored devices of the two
     * classes don't mix.
     */
    static final String APP = "app-api-test";
    static MobileAutomationAPI api;
    static SignInServerStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = TestSupport.standIn();
        api = TestSupport.api();
    }

    static DeviceState state() throws Exception {
        return TestSupport.state(APP);
    }

    /**
     * Pairs a new device under APP with a freshly issued activation code and returns its stored
     * row.
     */
    static DeviceBean pair(OnboardingType type) throws Exception {
        return TestSupport.pair(api, APP, type);
    }

    @Test
    void pairsEachOnboardingType() throws Exception {
        // Each onboarding type gets a fresh state, and the stored row is found again by
        // application and fingerprint.
        for (OnboardingType type : OnboardingType.values()) {
            DeviceState state = state();
            StartPairingResponse response = api.userStartPairing(standIn.issueActivationCode(APP),
                    EmulatedDevice.createDefaultEmulatedDevice(APP, type), state, null);
            assertEquals(0, response.getStatus(), type.name());
            DeviceBean stored = api.getDevice(APP, state.getDeviceFP());
            assertEquals(response.getDeviceId(), stored.getDeviceId());
            assertNotNull(stored.getSid());
            assertNotNull(stored.getPrivateKey());
            // Only this type stores a registration id; the push queued for a new authentication
            // must carry that id and the new session id.
            if (type == OnboardingType.PUSHLESS_AND_UPDATE_REG_ID) {
                assertNotNull(stored.getRegistrationId());
                String sessionId = standIn.startAuthentication(stored.getDeviceId());
                JsonObject push = standIn.pullNotifications(1).getAsJsonArray("notifications").get(0).getAsJsonObject();
                assertEquals(stored.getRegistrationId(), push.get("registrationId").getAsString());
                assertEquals(sessionId, push.get("sessionId").getAsString());
            } else {
                // Every other type is paired without a registration id.
                assertNull(stored.getRegistrationId());
            }
            // Status 0 here shows the stored keys and OTP counter serve a follow-up call.
            assertEquals(0, api.getUserDeviceInfo(stored.getDeviceId(), EmulatedDevice.createDefaultEmulatedDevice(APP, type), false, null).getResponseStatus());
        }
    }

    @Test
    void aCodeTheServerNeverIssuedIsRefusedAndStoresNothing() throws Exception {
        DeviceState state = state();
        // The server's refusal status is passed through unchanged, and the refused device leaves
        // no row behind.
        StartPairingResponse response = api.userStartPairing("000000000000",
                EmulatedDevice.createDefaultEmulatedDevice(APP, OnboardingType.PUSHLESS), state, null);
        assertEquals(SignInServerStandIn.INVALID_ACTIVATION_CODE, response.getStatus());
        assertNull(api.getDevice(APP, state.getDeviceFP()));
    }

    @Test
    void aProvisioningRefusedByTheServerKeepsItsStatusAndTheSid() throws Throwable {
        DeviceBean device = pair(OnboardingType.PUSHLESS);
        // The API's own settings, so the onboarding talks to the same server with the same
        // timeouts.
        MobileAutomationApiParams params = api.getParams();
        // With no verified activation code there is no session, and the server answers with a status and no SID.
        Onboarding onboarding = new Onboarding(device, EmulatedDevice.createDefaultEmulatedDevice(APP, OnboardingType.PUSHLESS),
                params.getBaseConnectionUrl(), params.getHttpConnectionTimeout(), params.getHttpReadTimeout(),
                params.getPingConnectionTimeout(), params.getPingReadTimeout());
        // The BaseException carries the server's status as its code.
        BaseException e = assertThrows(BaseException.class, () -> onboarding.handshake(null));
        assertEquals(SignInServerStandIn.UNKNOWN_SESSION, e.getCode());
        // The stored SID and the bean's SID still match after the refused handshake.
        assertEquals(api.getDeviceByDeviceId(device.getDeviceId()).getSid(), device.getSid());
    }

    @Test
    void addsAServiceToAPairedDevice() throws Exception {
        DeviceBean device = pair(OnboardingType.PUSHLESS);
        EmulatedDevice emulated = EmulatedDevice.createDefaultEmulatedDevice(APP, OnboardingType.PUSHLESS);
        DeviceState state = state();
        // Adding a service takes a new activation code and keeps the device id, while the stored
        // OTP counter moves to a new value.
        StartPairingResponse response = api.userAddService(standIn.issueActivationCode(APP), device.getDeviceId(), emulated, state, null);
        assertEquals(0, response.getStatus());
        assertEquals(device.getDeviceId(), response.getDeviceId());
        assertNotEquals(device.getOtpCounter(), api.getDeviceByDeviceId(device.getDeviceId()).getOtpCounter());

        assertEquals(-11, api.userAddService(standIn.issueActivationCode(APP), "no-such-device", emulated, state, null).getStatus());
    }

    @Test
    void ignoresADevice() throws Exception {
        DeviceState state = state();
        // The interval is passed as text and recorded by the server against the fingerprint of a
        // device that was never paired.
        state.setIgnoreInterval("3600");
        IgnoreDeviceResponse response = api.startIgnoreDevice(
                EmulatedDevice.createDefaultEmulatedDevice(APP, OnboardingType.PUSHLESS), standIn.issueActivationCode(APP), state);
        assertEquals(0, response.getResponseStatus());
        assertEquals("3600", standIn.ignoreIntervalOf(state.getDeviceFP()));
    }

    @Test
    void makesAnOfflineOtpTheServerAccepts() throws Exception {
        DeviceBean device = pair(OnboardingType.PUSHLESS);
        GetOtpResponse response = api.userGetOTP(device.getDeviceId());
        assertEquals(0, response.getStatus());
        // The OTP is six digits the server accepts, and the stored counter moves up by one, for
        // example from 7 to 8.
        assertTrue(response.getOtp().matches("\\d{6}"), response.getOtp());
        assertTrue(standIn.checkOfflineOtp(device.getDeviceId(), response.getOtp()));
        assertEquals(device.getOtpCounter() + 1, api.getDeviceByDeviceId(device.getDeviceId()).getOtpCounter());
        assertEquals(-1, api.userGetOTP("no-such-device").getStatus());
    }

    @Test
    void readsTheFormAndAnswersAuthentications() throws Exception {
        DeviceBean device = pair(OnboardingType.PUSHLESS_AND_UPDATE_REG_ID);
        EmulatedDevice emulated = EmulatedDevice.createDefaultEmulatedDevice(APP, OnboardingType.PUSHLESS_AND_UPDATE_REG_ID);
        String approved = standIn.startAuthentication(device.getDeviceId());
        GetSessionInfoResponse form = api.getSessionInfoResponse(device.getRegistrationId(), approved, emulated, 0, null);
        assertEquals(0, form.getResponseStatus());
        assertNotNull(form.getFormData());
        // An unknown session id is answered with the server's UNKNOWN_SESSION status rather than
        // -1.
        assertEquals(SignInServerStandIn.UNKNOWN_SESSION, api.getSessionInfoResponse(device.getRegistrationId(), "no-such-session", emulated, 0, null).getResponseStatus());

        UserDeviceBehavior behavior = new UserDeviceBehavior();
        behavior.setEmulatedDevice(emulated);
        behavior.setUserActionType(UserAction.APPROVE);
        // The behaviour's action decides the answer: APPROVE is recorded by the server as approve,
        // and the same object switched to DENY gives deny.
        assertEquals(0, api.userSubmit(device.getRegistrationId(), approved, behavior).getResponseStatus());
        assertEquals("approve", standIn.answerOf(approved));

        String denied = standIn.startAuthentication(device.getDeviceId());
        behavior.setUserActionType(UserAction.DENY);
        assertEquals(0, api.userSubmit(device.getRegistrationId(), denied, behavior).getResponseStatus());
        assertEquals("deny", standIn.answerOf(denied));
    }

    @Test
    void aWrongOtpIsRefused() throws Exception {
        DeviceBean device = pair(OnboardingType.PUSHLESS);
        // Moving the stored counter 1000 ahead makes the OTP sent with the next call one the
        // server refuses with WRONG_OTP.
        device.setOtpCounter(device.getOtpCounter() + 1000);
        api.updateDevice(device);
        assertEquals(SignInServerStandIn.WRONG_OTP, api.getUserDeviceInfo(device.getDeviceId(),
                EmulatedDevice.createDefaultEmulatedDevice(APP, OnboardingType.PUSHLESS), false, null).getResponseStatus());
    }

    @Test
    void aResponseNotSignedWithTheServerKeyFailsTheCall() throws Exception {
        DeviceBean device = pair(OnboardingType.PUSHLESS);
        // The stored server key is swapped for a fresh RSA key, so the server's signed response no
        // longer verifies and the call fails locally with -1.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        device.setPublicKey(AccellsSecurityUtil.toBase64(generator.generateKeyPair().getPublic()));
        api.updateDevice(device);
        assertEquals(-1, api.getUserDeviceInfo(device.getDeviceId(),
                EmulatedDevice.createDefaultEmulatedDevice(APP, OnboardingType.PUSHLESS), false, null).getResponseStatus());
    }

    @Test
    void aServerAnsweringWithAnHttpErrorFailsTheCallWithMinusOne() throws Exception {
        DeviceBean device = pair(OnboardingType.PUSHLESS_AND_UPDATE_REG_ID);
        EmulatedDevice emulated = EmulatedDevice.createDefaultEmulatedDevice(APP, OnboardingType.PUSHLESS_AND_UPDATE_REG_ID);
        MobileAutomationApiParams params = TestSupport.params();
        // Every address then has the path /missing, which the stand-in answers with 404.
        params.setBaseConnectionUrl(params.getBaseConnectionUrl() + "/missing?");
        MobileAutomationAPI offline = new MobileAutomationAPI(params, TestSupport.database());
        UserDeviceBehavior behavior = new UserDeviceBehavior();
        behavior.setEmulatedDevice(emulated);
        behavior.setUserActionType(UserAction.APPROVE);

        // Each of the three calls reports the HTTP error as -1 instead of throwing.
        assertEquals(-1, offline.getSessionInfoResponse(device.getRegistrationId(), "session", emulated, 0, null).getResponseStatus());
        assertEquals(-1, offline.userSubmit(device.getRegistrationId(), "session", behavior).getResponseStatus());
        assertEquals(-1, offline.getUserDeviceInfo(device.getDeviceId(), emulated, false, null).getResponseStatus());
    }
}
