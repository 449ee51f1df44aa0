/*
 * Runs one full device cycle against a sign-in server reachable at the base URL in
 * mobile.properties, which also answers plain requests under /control/. A fresh device state is
 * paired through MobileAutomationAPI with an activation code fetched from the control side, and
 * one offline OTP is then made for the new device. An approving behaviour is stored for the
 * application and the device fingerprint, and the emulator's push-queue thread is started, both
 * before the control side is asked to start an authentication. The program then polls the control
 * side for that session's answer, prints it with the emulator's statistics and stops the thread.
 */
package example;

import com.calleren.dao.SimpleConnectionCreator;
import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.mobile.api.MobileAutomationApiParams;
import com.calleren.mobile.api.model.EmulatedDevice;
import com.calleren.mobile.api.model.StartPairingResponse;
import com.calleren.mobile.core.CommunicationManager;
import com.calleren.mobile.core.DeviceHelper;
import com.calleren.mobile.core.Onboarding.OnboardingType;
import com.calleren.mobile.emulator.DeviceState;
import com.calleren.mobile.emulator.service.MobileEmulator;
import com.calleren.mobile.emulator.service.MobileEmulatorRunnable.UserAction;
import com.calleren.mobile.emulator.service.UserDeviceBehavior;
import com.calleren.mobile.emulator.service.UserDeviceBehaviorContainer;
import com.calleren.utils.ParamsLoader;

/**
 * The library's cycle against the sign-in stand-in: pair a device, make an OTP, and answer a pushed
 * authentication in the background.
 */
public class PairAndAnswerExample {

    /**
     * The same application id has to reach the activation code, the device, the state and the
     * behaviour entry, since stored devices and behaviours are looked up by it together with the
     * fingerprint.
     */
    private static final String APP_ID = "example-app";

    public static void main(String[] args) throws Throwable {
        MobileAutomationApiParams params = ParamsLoader.load("mobile.properties");
        CommunicationManager control = new CommunicationManager(params.getBaseConnectionUrl(), 5000, 5000, 5000, 5000);
        String controlUrl = params.getBaseConnectionUrl() + "/control/";

        String activationCode = control.sendSimpleRequest(controlUrl + "activationCode?appId=" + APP_ID, "", 5000, 5000).trim();
        DeviceState deviceState = new DeviceState();
        deviceState.setAppId(APP_ID);
        deviceState.setDeviceFP(DeviceHelper.generateDeviceFingerPrint());
        // Of the onboarding types, only this one leaves a registration id on the stored device,
        // and a push names its device by that id.
        EmulatedDevice device = EmulatedDevice.createDefaultEmulatedDevice(APP_ID, OnboardingType.PUSHLESS_AND_UPDATE_REG_ID);
        MobileAutomationAPI api = new MobileAutomationAPI(params);
        StartPairingResponse pairing = api.userStartPairing(activationCode, device, deviceState, null);
        if (pairing.getStatus() != 0) {
            throw new IllegalStateException("Pairing failed with status " + pairing.getStatus());
        }
        System.out.println("Paired device: " + pairing.getDeviceId());
        // Making the OTP also moves the device's stored counter up by one.
        System.out.println("OTP: " + api.userGetOTP(pairing.getDeviceId()).getOtp());

        UserDeviceBehavior behavior = new UserDeviceBehavior();
        behavior.setEmulatedDevice(device);
        behavior.setUserActionType(UserAction.APPROVE);
        behavior.setLocationVariant(MobileAutomationAPI.LocationVariant.IN_GEOFENCE);
        UserDeviceBehaviorContainer.getInstance().addUserDeviceBehavior(APP_ID, deviceState.getDeviceFP(), behavior);

        MobileEmulator emulator = MobileEmulator.getInstance();
        emulator.init(params, new SimpleConnectionCreator(params.getDbUrl(), params.getDbUsername(), params.getDbPassword()));
        emulator.startPushQueueThread();

        String sessionId = control.sendSimpleRequest(controlUrl + "startAuthentication?deviceId=" + pairing.getDeviceId(), "", 5000, 5000).trim();
        String answer = "null";
        // At most 60 polls 500 ms apart, about 30 seconds; the loop ends at the first body other
        // than the text null, and if none comes, null is printed.
        for (int i = 0; i < 60 && "null".equals(answer); i++) {
            Thread.sleep(500);
            answer = control.sendSimpleRequest(controlUrl + "answer?sessionId=" + sessionId, "", 5000, 5000).trim();
        }
        System.out.println("Answer to authentication " + sessionId + ": " + answer);
        System.out.println("Stats: " + emulator.getStats());
        emulator.stopPushQueueThread();
    }
}
