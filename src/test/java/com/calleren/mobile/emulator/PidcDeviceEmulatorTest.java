/*
 * Drives PidcDeviceEmulator through its payload exchange with the server: the emulator produces a
 * client payload, is fed a server payload built by serverPayload, and by the pairingStatus in it
 * pairs the device, hands questions to the questioner or throws. Every test calls
 * generateNewPayload before the first setServerPayload, and notifiers and questioners are set
 * before the payload that fires them, since they are called from inside setServerPayload or
 * setAnswer. The last test covers the behaviour container the emulator shares, keyed by
 * application id and device fingerprint.
 */
package com.calleren.mobile.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calleren.TestSupport;
import com.calleren.dao.DeviceBean;
import com.calleren.exceptions.PIDCAssertionException;
import com.calleren.exceptions.PIDCAssertionException.ErrorStatus;
import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.mobile.api.model.EmulatedDevice;
import com.calleren.mobile.api.model.StartPairingResponse;
import com.calleren.mobile.core.DeviceHelper;
import com.calleren.mobile.core.Onboarding.OnboardingType;
import com.calleren.mobile.emulator.service.UserDeviceBehavior;
import com.calleren.mobile.emulator.service.UserDeviceBehaviorContainer;
import com.calleren.utils.JwtUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pidc.communication.beans.IgnoreDeviceResponse;

import standin.SignInServerStandIn;

class PidcDeviceEmulatorTest {

    static final String APP = "app-emulator-test";
    static MobileAutomationAPI api;
    static SignInServerStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = TestSupport.standIn();
        api = TestSupport.api();
    }

    static PidcDeviceEmulator emulator() throws Exception {
        // Each call gives a new emulator for a default PUSHLESS device of APP on the shared API.
        return new PidcDeviceEmulator(EmulatedDevice.createDefaultEmulatedDevice(APP, OnboardingType.PUSHLESS), api);
    }

    /** A server payload: three parts, the middle one Base64 JSON. */
    static String serverPayload(int status, String activationCode, String... questions) {
        JsonObject body = new JsonObject();
        body.addProperty("pairingStatus", status);
        // Gson stores a null code as JSON null, which the emulator takes as no code at all.
        body.addProperty("activationCode", activationCode);
        JsonArray list = new JsonArray();
        Arrays.stream(questions).forEach(list::add);
        body.add("pairingQuestions", list);
        // The body goes between a fixed header and a fixed last part, as URL-safe Base64 without
        // padding; the last part is not a signature over the body, yet such payloads are read.
        return "eyJhbGciOiJSUzI1NiJ9." + Base64.encodeBase64URLSafeString(body.toString().getBytes()) + ".c2lnbmF0dXJl";
    }

    static PublicKey publicKeyOf(DeviceBean device) throws Exception {
        // A CRT private key also holds the modulus and public exponent, which is enough to rebuild
        // the device's public key.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) new DeviceHelper(device, null).getPrivateKey();
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    @Test
    void payloadIsBase64JsonUntilPairedThenAJwtSignedWithTheDeviceKey() throws Exception {
        PidcDeviceEmulator emulator = emulator();
        // Before pairing the payload is plain Base64 JSON carrying the app id, fingerprint, device
        // name, the type Android and the state's random number.
        JsonObject unpaired = JsonParser.parseString(new String(Base64.decodeBase64(emulator.generateNewPayload()))).getAsJsonObject();
        DeviceState state = emulator.getDeviceState();
        assertEquals(APP, unpaired.get("appId").getAsString());
        assertEquals(state.getDeviceFP(), unpaired.get("deviceFp").getAsString());
        assertEquals(emulator.getEmulatedDevice().getDeviceName(), unpaired.get("deviceName").getAsString());
        assertEquals("Android", unpaired.get("deviceType").getAsString());
        assertEquals(String.valueOf(state.getRandom()), unpaired.get("random").getAsString());

        List<StartPairingResponse> pairings = new ArrayList<>();
        emulator.setPairingStatusNotifier(pairings::add);
        // Status 1 with an issued code pairs the device inside this call; the notifier gets one
        // response with status 0 and the state takes its device id.
        emulator.setServerPayload(serverPayload(1, standIn.issueActivationCode(APP)));
        assertEquals(0, pairings.get(0).getStatus());
        assertEquals(pairings.get(0).getDeviceId(), state.getDeviceId());

        PublicKey devicePublicKey = publicKeyOf(emulator.getDeviceBean());
        // After pairing the payload is a JWT that verifies with the device's own public key.
        JsonObject paired = JsonParser.parseString(JwtUtil.jwtVerify(emulator.getCurrentPayload(), devicePublicKey)).getAsJsonObject();
        assertEquals(state.getDeviceFP(), paired.get("deviceFp").getAsString());

        EmulatedDevice known = EmulatedDevice.createDefaultEmulatedDevice(APP, OnboardingType.PUSHLESS);
        known.setDeviceFp(state.getDeviceFP());
        // A new emulator given the same fingerprint also signs with the stored key, so it finds
        // the paired device by application and fingerprint.
        JwtUtil.jwtVerify(new PidcDeviceEmulator(known, api).generateNewPayload(), devicePublicKey);
    }

    @Test
    void statusesTwoAndThreeHandTheQuestionsToTheQuestioner() throws Exception {
        PidcDeviceEmulator emulator = emulator();
        List<Object> asked = new ArrayList<>();
        // The questioner records whether an OTP is required and the questions: status 2 asks with
        // an OTP, status 3 without, and status 0 asks nothing.
        emulator.setQuestioner((device, otpRequired, questions) -> asked.add(otpRequired + " " + questions));
        emulator.generateNewPayload();
        emulator.setServerPayload(serverPayload(2, null, "trust?"));
        emulator.setServerPayload(serverPayload(3, null, "primary?", "trusted?"));
        emulator.setServerPayload(serverPayload(0, null));
        assertEquals(Arrays.asList("true [trust?]", "false [primary?, trusted?]"), asked);
        // getQuestions keeps only the most recent list.
        assertEquals(Arrays.asList("primary?", "trusted?"), emulator.getQuestions());
    }

    @Test
    void unexpectedOrMalformedPayloadsThrow() throws Exception {
        PidcDeviceEmulator emulator = emulator();
        emulator.generateNewPayload();
        // Each row pairs a payload with the expected error: status 2 with a code, status 1 without
        // one, an unknown status 4, two or four parts instead of three, and a middle part that is
        // not Base64.
        String[][] cases = {
                {serverPayload(2, "123456"), ErrorStatus.RegToken_Present.name()},
                {serverPayload(1, null), ErrorStatus.RegToken_Ansent.name()},
                {serverPayload(4, null), ErrorStatus.Unexpected_Status.name()},
                {"header.body", ErrorStatus.Unexpected_Length.name()},
                {"a.b.c.d", ErrorStatus.Unexpected_Length.name()},
                {"header.%%%.signature", ErrorStatus.Not_Valid_String.name()}};
        for (String[] c : cases) {
            PIDCAssertionException e = assertThrows(PIDCAssertionException.class, () -> emulator.setServerPayload(c[0]));
            // The payload is the assertion message, so a failure names its case.
            assertEquals(c[1], e.getStatusError().name(), c[0]);
        }
    }

    @Test
    void answeringPrimaryOrTrustedPairsTheDevice() throws Exception {
        // Each level runs on a fresh emulator: status 3 with a code, then the answer pairs the
        // device, the server records the level, the client payload lists the level's name, and the
        // emulator's OTP is accepted.
        for (DeviceTrustLevel level : new DeviceTrustLevel[] {DeviceTrustLevel.PRIMARY, DeviceTrustLevel.TRUSTED}) {
            PidcDeviceEmulator emulator = emulator();
            List<StartPairingResponse> pairings = new ArrayList<>();
            emulator.setPairingStatusNotifier(pairings::add);
            emulator.generateNewPayload();
            emulator.setServerPayload(serverPayload(3, standIn.issueActivationCode(APP), "primary?"));
            emulator.setAnswer(level, null);

            assertEquals(0, pairings.get(0).getStatus());
            String deviceId = emulator.getDeviceState().getDeviceId();
            assertEquals(level == DeviceTrustLevel.PRIMARY ? "primary" : "trusted", standIn.pairedAs(deviceId));
            assertEquals(Arrays.asList(level.getName()), emulator.getClientPayload().getPairingAnswers());
            assertTrue(standIn.checkOfflineOtp(deviceId, emulator.getOtp()));
        }
    }

    @Test
    void answeringIgnoredIgnoresTheDevice() throws Exception {
        PidcDeviceEmulator emulator = emulator();
        List<IgnoreDeviceResponse> ignores = new ArrayList<>();
        emulator.setIgnoreStatusNotifier(ignores::add);
        emulator.generateNewPayload();
        emulator.setServerPayload(serverPayload(3, standIn.issueActivationCode(APP), "primary?"));
        // IGNORED with an interval ignores instead of pairing: the ignore notifier gets status 0,
        // the server and the client payload hold 86400, and no device bean is made.
        emulator.setAnswer(DeviceTrustLevel.IGNORED, "86400");

        assertEquals(0, ignores.get(0).getResponseStatus());
        assertEquals("86400", standIn.ignoreIntervalOf(emulator.getDeviceState().getDeviceFP()));
        assertEquals("86400", emulator.getClientPayload().getIgnoreInterval());
        assertNull(emulator.getDeviceBean());
    }

    @Test
    void behavioursAreKeptPerApplicationAndDevice() throws Exception {
        UserDeviceBehaviorContainer container = UserDeviceBehaviorContainer.getInstance();
        PidcDeviceEmulator emulator = emulator();
        emulator.generateNewPayload();
        String fp = emulator.getDeviceState().getDeviceFP();
        UserDeviceBehavior behavior = new UserDeviceBehavior();
        container.addUserDeviceBehavior(APP, fp, behavior);
        assertSame(behavior, container.getUserDeviceBehaviour(APP, fp));
        // Entries are kept per application, so the same fingerprint under another app id finds
        // nothing.
        assertNull(container.getUserDeviceBehaviour("other-app", fp));

        emulator.submitUserDeviceBehaviourOfAuthenticationDevice(null);
        // Submitting copies the client payload's random into the stored behaviour; the update
        // below parses the text 17 into 17.
        assertEquals(Long.parseLong(emulator.getClientPayload().getRandom()), behavior.getRandom());
        container.updateUserDeviceBehaviorRandom(APP, fp, "17");
        assertEquals(17L, container.getUserDeviceBehaviour(APP, fp).getRandom());

        emulator.removeUserDeviceBehaviourOfAuthenticationDevice();
        assertNull(container.getUserDeviceBehaviour(APP, fp));
        // After removal the entry is gone, and updating its random throws NullPointerException
        // instead of adding one.
        assertThrows(NullPointerException.class, () -> container.updateUserDeviceBehaviorRandom(APP, fp, "1"));
    }
}
