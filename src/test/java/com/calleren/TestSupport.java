package com.calleren;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.UUID;

import com.calleren.dao.ConnectionCreator;
import com.calleren.dao.DeviceBean;
import com.calleren.dao.SimpleConnectionCreator;
import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.mobile.api.MobileAutomationApiParams;
import com.calleren.mobile.api.model.EmulatedDevice;
import com.calleren.mobile.api.model.StartPairingResponse;
import com.calleren.mobile.core.DeviceHelper;
import com.calleren.mobile.core.Onboarding.OnboardingType;
import com.calleren.mobile.emulator.DeviceState;
import com.calleren.utils.ParamsLoader;

import standin.SignInServerStandIn;

/**
 * The settings of mobile.properties, and the Devices schema loaded into the database they name.
 */
public class TestSupport {

    private static SignInServerStandIn standIn;

    /** The sign-in stand-in, started once on a free port. */
    public static synchronized SignInServerStandIn standIn() throws Exception {
        if (standIn == null) {
            standIn = new SignInServerStandIn(0).start();
        }
        return standIn;
    }

    /** mobile.properties, with the server and the push service pointed at the stand-in. */
    public static MobileAutomationApiParams params() throws Exception {
        MobileAutomationApiParams params = ParamsLoader.load("mobile.properties");
        params.setBaseConnectionUrl("http://127.0.0.1:" + standIn().getPort());
        params.setPushServiceUrl(params.getBaseConnectionUrl() + "/push");
        return params;
    }

    public static ConnectionCreator database() throws Exception {
        MobileAutomationApiParams params = params();
        ConnectionCreator creator = new SimpleConnectionCreator(params.getDbUrl(), params.getDbUsername(), params.getDbPassword());
        try (Connection connection = creator.create(); Statement statement = connection.createStatement()) {
            statement.execute(new String(Files.readAllBytes(Paths.get("src/main/resources/devices.sql"))));
        }
        return creator;
    }

    /** The API as a caller builds it, against the stand-in and the database. */
    public static MobileAutomationAPI api() throws Exception {
        return new MobileAutomationAPI(params(), database());
    }

    /** The state of a new, unpaired device of the application. */
    public static DeviceState state(String appId) throws Exception {
        DeviceState state = new DeviceState();
        state.setAppId(appId);
        state.setDeviceFP(DeviceHelper.generateDeviceFingerPrint());
        return state;
    }

    /** Pairs a new device of the type with the stand-in and returns its stored row. */
    public static DeviceBean pair(MobileAutomationAPI api, String appId, OnboardingType type) throws Exception {
        DeviceState state = state(appId);
        StartPairingResponse response = api.userStartPairing(standIn().issueActivationCode(appId),
                EmulatedDevice.createDefaultEmulatedDevice(appId, type), state, null);
        if (response.getStatus() != 0) {
            throw new IllegalStateException("Pairing failed: " + response.getStatus());
        }
        return api.getDeviceByDeviceId(response.getDeviceId());
    }

    public static DeviceBean device(String id) {
        DeviceBean bean = new DeviceBean();
        bean.setDeviceId(id);
        bean.setDeviceFingerPrint("fp-" + UUID.randomUUID());
        bean.setRegistrationId("reg-" + UUID.randomUUID());
        bean.setApplicationId("app-test");
        bean.setSid("sid");
        bean.setOtpCounter(42L);
        bean.setApiVersion(13);
        bean.setPublicKey("pub");
        bean.setPrivateKey("priv");
        return bean;
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }
}
