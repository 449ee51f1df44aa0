/*
 * Drives an emulated mobile device through server flows and keeps that device's state in a
 * database: ignoring a device, pairing it, adding a service, making an OTP, reading session info,
 * submitting a user action and reading user info. Most flows open their own JDBC connection from
 * the ConnectionCreator and load a DeviceBean through DeviceDAO. They wrap it in a DeviceHelper,
 * send a request through a CommunicationManager built from the params, write the bean back, and
 * close the connection in a finally block. Failures are not thrown to callers. They come back as
 * response objects with a negative status, or null or zero from the plain lookup and update
 * helpers. Two flows time their steps in a per-call Stats and merge it into the shared Stats when
 * one was given.
 */
package com.calleren.mobile.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pidc.communication.beans.BaseResponse;
import com.pidc.communication.beans.GetSessionInfoRequest;
import com.pidc.communication.beans.GetSessionInfoResponse;
import com.pidc.communication.beans.IgnoreDeviceRequest;
import com.pidc.communication.beans.IgnoreDeviceResponse;
import com.pidc.communication.beans.UserInfoRequest;
import com.pidc.communication.beans.UserInfoResponse;
import com.pidc.communication.beans.ValidateUserInputRequest;
import com.calleren.dao.ConnectionCreator;
import com.calleren.dao.DeviceBean;
import com.calleren.dao.DeviceDAO;
import com.calleren.dao.SimpleConnectionCreator;
import com.calleren.exceptions.BaseException;
import com.calleren.mobile.api.model.EmulatedDevice;
import com.calleren.mobile.api.model.GetOtpResponse;
import com.calleren.mobile.api.model.StartPairingResponse;
import com.calleren.mobile.core.CommunicationManager;
import com.calleren.mobile.core.DeviceHelper;
import com.calleren.mobile.core.Onboarding;
import com.calleren.mobile.emulator.DeviceState;
import com.calleren.mobile.emulator.service.UserDeviceBehavior;
import com.calleren.utils.Pair;
import com.calleren.utils.ParamsLoader;
import com.calleren.utils.Stats;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.Security;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state in fields. Every flow builds its own connection, DAO, helper and
 * CommunicationManager, so calls share only params, the connection factory, the optional Stats and
 * the static nickname counter.
 */
public class MobileAutomationAPI {

    private static final Logger logger = LoggerFactory.getLogger(MobileAutomationAPI.class);

    /**
     * Timer names for the per-call Stats objects. getSessionInfoResponse uses the connection,
     * device, auth-form and update timers, and userSubmit swaps the auth-form timer for the
     * validate-user-input one.
     */
    private static final String API_CREATE_CONNECTION = "apiCreateConnection";
    private static final String API_GET_DEVICE = "apiGetDevice";
    private static final String API_SEND_GET_AUTH_FORM = "apiSendGetAuthForm";
    private static final String API_UPDATE_DEVICE = "apiUpdateDevice";
    private static final String API_SEND_VALIDATE_USER_INPUT = "apiSendValidateUserInput";

    /**
     * Supplies the base URL and the HTTP and ping timeouts passed to every Onboarding and
     * CommunicationManager.
     */
    private MobileAutomationApiParams params;
    /**
     * Called once per flow by createConnection. Each returned connection is closed by the calling
     * method.
     */
    private ConnectionCreator connectionCreator;
    /**
     * May be null (the two-argument constructor passes null), in which case per-call timings are
     * gathered but then discarded.
     */
    private Stats stats;

    /**
     * Builds a SimpleConnectionCreator from the database URL, user name and password held in the
     * given params.
     */
    public MobileAutomationAPI(MobileAutomationApiParams params) throws FileNotFoundException, IOException, ClassNotFoundException {
        this(params, new SimpleConnectionCreator(params.getDbUrl(), params.getDbUsername(), params.getDbPassword()));
    }

    public MobileAutomationAPI(ConnectionCreator connectionCreator) throws FileNotFoundException, IOException, ClassNotFoundException {
        // Loads params from the "mobile.properties" resource through ParamsLoader, which is where
        // the declared IO and class-loading exceptions can come from.
        this(ParamsLoader.load("mobile.properties"), connectionCreator);
    }

    public MobileAutomationAPI(MobileAutomationApiParams params, ConnectionCreator connectionCreator) throws FileNotFoundException, IOException, ClassNotFoundException {
        // Delegates with no shared Stats, so timings from the timed flows are not kept.
        this(params, connectionCreator, null);
    }

    public MobileAutomationAPI(MobileAutomationApiParams mobileAutomationApiParams, ConnectionCreator connectionCreator, Stats stats) throws FileNotFoundException, IOException, ClassNotFoundException {
        // Registers the BouncyCastle provider at preference position 3 only when no provider of
        // that name is installed yet. The registration is JVM-wide, so later instances skip it.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), 3);
        }

        this.params = mobileAutomationApiParams;
        this.connectionCreator = connectionCreator;
        this.stats = stats;
    }

    public MobileAutomationApiParams getParams() {
        return params;
    }

    //API BEGIN

    /**
     * Sends an ignore-device request for the given device state.
     * @param emulatedDevice - include location
     * @param regToken
     * @param deviceState - used to get appId, deviceId, DeviceFP and ignoreInterval
     * @return IgnoreDeviceResponse
     */
    public IgnoreDeviceResponse startIgnoreDevice(EmulatedDevice emulatedDevice, String regToken, DeviceState deviceState) {
        // Stays null until the server reply is parsed. The catch block below replaces it with a -1
        // response on any failure.
        IgnoreDeviceResponse response = null;
        try {
            /*
            * We create a bean with user input such as: appId, deviceId etc.
            * The bean will be used for communication to complete the flow
            * */
            DeviceBean deviceBean = new DeviceBean();
            // The bean is filled only from deviceState, with no database read. This flow never
            // opens a connection or stores anything.
            deviceBean.setApplicationId(deviceState.getAppId());
            deviceBean.setDeviceId(deviceState.getDeviceId());
            DeviceHelper deviceHelper = new DeviceHelper(deviceBean, emulatedDevice);

            logger.info("[flow=IGNORE_DEVICE] Start");
            IgnoreDeviceRequest request = new IgnoreDeviceRequest();
            // Only an empty string skips the setter. String.valueOf turns a null token into the
            // text "null", which is not empty, so a null token is still passed to
            // setActivationCode as null.
            if ( ! String.valueOf(regToken).isEmpty() ) {
                request.setActivationCode(regToken); //registrationToken is null if not used
            }
            request.setDeviceFp(deviceState.getDeviceFP());
            request.setInterval(deviceState.getIgnoreInterval());
            request.setRandom(String.valueOf(deviceState.getRandom()));

            CommunicationManager communicationManager = createCommunicationManager(deviceHelper);
            // Turns the security header off for this manager only. A new manager is built per
            // call, so other flows keep their default.
            communicationManager.setIncludeSecurityHeader(false);
            Pair<Integer, JsonObject> result = communicationManager.sendSyncRequest(request);
            int httpStatusCode = result.first;
            // Any non-200 status becomes a BaseException. The outer catch turns it into a response
            // with status -1 whose description is this message.
            if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                String msg = String.format("[flow=IGNORE_DEVICE] activation_code=\"%s\" httpStatusCode=\"%d\" Sending request failed", regToken, httpStatusCode);
                throw new BaseException(msg);
            }

            Gson gson = new Gson();
            response = gson.fromJson(result.second, IgnoreDeviceResponse.class);
            // Unlike the other flows, a nonzero server status is only logged, not thrown. The
            // caller gets the parsed response with the server's own status and description.
            if (response.getResponseStatus() == 0) {
                logger.info("[flow=IGNORE_DEVICE] step passed");
            }else{
                logger.error(String.format("[flow=IGNORE_DEVICE] FAILED [activation_code=%s] Error from server [responseStatus=%d]",
                        regToken, response.getResponseStatus()));
            }
        } catch (Throwable e) {
            // Also catches parse failures, including a NullPointerException when Gson returns null
            // for a JSON null body, so the caller always gets a non-null response here.
            String msg = String.format("Ignore device FAILED [activation_code=%s]", regToken);
            logger.error(msg, e);

            response = new IgnoreDeviceResponse();
            response.setResponseStatus(-1);
            response.setErrorDescription(e.getMessage());
        }
        return response;
    }

    /**
     * Mobile Pairing/Onboarding step.
     * @param activationCode
     * @param emulatedDevice - include onboarding type
     * @param deviceState
     * @return StartPairingResponse
     */
    public StartPairingResponse userStartPairing(String activationCode, EmulatedDevice emulatedDevice, DeviceState deviceState, LocationVariant locationVariant) {
        // Its status is set on every path below: 0 on success, -5 when the insert count is not 1,
        // a BaseException code, or -1.
        StartPairingResponse response = new StartPairingResponse();
        int result = 0;
        Connection connection = null;
        try {
            // Runs the onboarding steps in a fixed order: verify the activation code, handshake,
            // test the OTP, then finalize. Any step that throws stops the rest and skips the
            // database write.
            Onboarding onboarding = new Onboarding(emulatedDevice,
                                params.getBaseConnectionUrl(), params.getHttpConnectionTimeout(),
                                params.getHttpReadTimeout(), params.getPingConnectionTimeout(),
                                params.getPingReadTimeout(), deviceState);

            onboarding.verifyActivationCode(activationCode, emulatedDevice.getOnboardingType(), false, deviceState, locationVariant);
            onboarding.handshake(locationVariant);
            onboarding.testOtp();

            // Each pairing gets the next name from the static counter, for example user1, then
            // user2, across all instances in the process.
            String nickname = generateNickname();
            onboarding.finalizeOnboarding(nickname, false);

            // Only devices whose onboarding type is PUSHLESS_AND_UPDATE_REG_ID take this extra
            // step, which sends a freshly generated fingerprint as the new registration id.
            if (Onboarding.OnboardingType.PUSHLESS_AND_UPDATE_REG_ID == emulatedDevice.getOnboardingType()) {
                onboarding.updateRegistrationId(DeviceHelper.generateDeviceFingerPrint(), false);
            }

            DeviceBean deviceBean = onboarding.getDeviceBean();
            // The connection is opened only after every server step has passed, so a failed
            // onboarding never touches the database.
            connection = createConnection();
            DeviceDAO deviceDAO = new DeviceDAO(connection);
            result = deviceDAO.createDevice(deviceBean);
            // Success means exactly one inserted row. Any other count is reported as status -5
            // with no device or registration id filled in.
            if (result == 1) {
                logger.info(String.format("Device created deviceFp=%s, deviceId=%s",
                        deviceBean.getDeviceFingerPrint(), deviceBean.getDeviceId()));

                response.setStatus(0);
                response.setDeviceId(deviceBean.getDeviceId());
                response.setRegistrationId(deviceBean.getRegistrationId());
            } else {
                logger.info(String.format("Device NOT created deviceFp=%s, deviceId=%s",
                        deviceBean.getDeviceFingerPrint(), deviceBean.getDeviceId()));

                response.setStatus(-5);
            }

        } catch (BaseException e) {
            logger.error(String.format("Pairing FAILED [activation_code=%s]", activationCode), e);
            // Keeps the exception's own code when it has one, else -1. For example, the "Device
            // not exists" error thrown in userAddService yields status -11.
            response.setStatus(e.getCode() == null ? -1 : e.getCode());
        } catch (Throwable e) {
            logger.error(String.format("Pairing FAILED [activation_code=%s]", activationCode), e);
            response.setStatus(-1);
        } finally {
            if (connection != null) {
                try {
                    // A failure to close is printed to stderr and never changes the returned
                    // status.
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Mobile Pairing/Onboarding step - add service.
     */
    public StartPairingResponse userAddService(String activationCode, String deviceId, EmulatedDevice emulatedDevice, DeviceState deviceState, LocationVariant locationVariant) {
        // The lookup swallows its own errors and returns null both for a missing device and for a
        // database failure. The overload then reports either case as status -11.
        DeviceBean deviceBean = getDeviceByDeviceId(deviceId);
        return userAddService(activationCode, deviceBean, emulatedDevice, deviceState, locationVariant);
    }

    public StartPairingResponse userAddService(String activationCode, DeviceBean deviceBean, EmulatedDevice emulatedDevice, DeviceState deviceState, LocationVariant locationVariant) {
        StartPairingResponse response = new StartPairingResponse();
        int result = 0;
        Connection connection = null;
        try {
            // The connection is opened before the null check, so even the "Device not exists" path
            // goes through the finally block that closes it.
            connection = createConnection();
            DeviceDAO deviceDAO = new DeviceDAO(connection);

            if (deviceBean == null) {
                throw new BaseException(-11, "Device not exists");
            }

            Onboarding onboarding = new Onboarding(deviceBean, emulatedDevice,
                    params.getBaseConnectionUrl(), params.getHttpConnectionTimeout(),
                    params.getHttpReadTimeout(), params.getPingConnectionTimeout(),
                    params.getPingReadTimeout());

            try {
                // Passes no onboarding type and true for the third flag, where a first pairing
                // passes its device's type and false.
                onboarding.verifyActivationCode(activationCode, null, true, deviceState, locationVariant);
                onboarding.finalizeOnboarding(null, false);
            } finally {
                // The update runs in a finally block, so whatever verify or finalize changed on
                // the bean is stored even when a step throws. The exception then goes on to the
                // outer catch, and the count is not checked. If the update itself throws, that
                // exception replaces the original one.
                result = deviceDAO.update(deviceBean);
            }

            // As in pairing, only a count of exactly one updated row counts as success.
            if (result == 1) {
                logger.info(String.format("Device updated deviceFp=%s, deviceId=%s",
                        deviceBean.getDeviceFingerPrint(), deviceBean.getDeviceId()));

                response.setStatus(0);
                response.setDeviceId(deviceBean.getDeviceId());
                response.setRegistrationId(deviceBean.getRegistrationId());
            } else {
                logger.info(String.format("Device NOT updated deviceFp=%s, deviceId=%s",
                        deviceBean.getDeviceFingerPrint(), deviceBean.getDeviceId()));

                response.setStatus(-5);
            }

        } catch (BaseException e) {
            logger.error(String.format("Pairing FAILED [activation_code=%s]", activationCode), e);
            response.setStatus(e.getCode() == null ? -1 : e.getCode());
        } catch (Throwable e) {
            logger.error(String.format("Pairing FAILED [activation_code=%s]", activationCode), e);
            response.setStatus(-1);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    public GetOtpResponse userGetOTP(String deviceId) {
        GetOtpResponse response = new GetOtpResponse();
        Connection connection = null;
        try {
            connection = createConnection();
            DeviceDAO deviceDAO = new DeviceDAO(connection);
            // The bean is not null-checked here. A missing device surfaces as whatever the helper
            // or DAO throws, which the catch turns into status -1.
            DeviceBean deviceBean = deviceDAO.read(deviceId);

            DeviceHelper deviceHelper = new DeviceHelper(deviceBean, null);
            // Asks the helper for an OTP string of length 6. The bean is then written back, so any
            // state the helper changed while generating it is stored. The update count is ignored.
            response.setOtp(deviceHelper.generateOtpString(6));
            deviceDAO.update(deviceBean);

            response.setStatus(0);
        } catch (Throwable e) {
            logger.error(String.format("getOTP FAILED [device_id=%s]", deviceId), e);
            response.setStatus(-1);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Returns null both when no row matches and when opening or reading fails. The error is only
     * logged, so callers cannot tell the two apart.
     */
    public DeviceBean getDeviceByDeviceId(String deviceId) {
        Connection connection = null;
        DeviceBean deviceBean = null;
        try {
            logger.info(String.format("[GET_DEVICE_FROM_DB] [registrationId=%s] Start", deviceId));

            connection = createConnection();
            DeviceDAO deviceDAO = new DeviceDAO(connection);
            deviceBean = deviceDAO.read(deviceId);
        } catch (Throwable e) {
            logger.error(String.format("GET_DEVICE_FROM_DB FAILED [registrationId=%s]", deviceId), e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return deviceBean;
    }

    /**
     * Looks the device up by registration id rather than device id, with the same null-on-failure
     * rule as getDeviceByDeviceId.
     */
    public DeviceBean getDevice(String registrationId) {
        Connection connection = null;
        DeviceBean deviceBean = null;
        try {
            logger.info(String.format("[GET_DEVICE_FROM_DB] [registrationId=%s] Start", registrationId));

            connection = createConnection();
            DeviceDAO deviceDAO = new DeviceDAO(connection);
            deviceBean = deviceDAO.readByRegId(registrationId);
        } catch (Throwable e) {
            logger.error(String.format("GET_DEVICE_FROM_DB FAILED [registrationId=%s]", registrationId), e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return deviceBean;
    }

    /**
     * Returns the DAO's updated-row count, or 0 when the connection or update fails.
     */
    public int updateDevice(DeviceBean deviceBean) {
        Connection connection = null;
        int updatedDevices = 0;
        try {
            logger.info(String.format("[UPDATE_DEVICE_IN_DB] [deviceID=%s] Start", deviceBean.getDeviceId()));

            connection = createConnection();
            DeviceDAO deviceDAO = new DeviceDAO(connection);
            updatedDevices = deviceDAO.update(deviceBean);
        } catch (Throwable e) {
            logger.error(String.format("UPDATE_DEVICE_IN_DB FAILED [deviceID=%s]", deviceBean.getDeviceId()), e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return updatedDevices;
    }

    /**
     * Finds a device by the pair of application id and device fingerprint, returning null when
     * none matches or the read fails.
     */
    public DeviceBean getDevice(String applicationId, String deviceFp) {
        Connection connection = null;
        DeviceBean deviceBean = null;
        try {
            logger.info(String.format("[GET_DEVICE_FROM_DB] [applicationId=%s] [deviceFp=%s] Start", applicationId, deviceFp));

            connection = createConnection();
            DeviceDAO deviceDAO = new DeviceDAO(connection);
            deviceBean = deviceDAO.read(applicationId, deviceFp);
        } catch (Throwable e) {
            logger.error(String.format("GET_DEVICE_FROM_DB FAILED [applicationId=%s] [deviceFp=%s]", applicationId, deviceFp), e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return deviceBean;
    }

    /**
     * On success, returns the parsed session info with responseStatus 0. On an error from the
     * server it returns the server's response, and on any other failure a response with status -1.
     */
    public GetSessionInfoResponse getSessionInfoResponse(String registrationId, String sessionId, EmulatedDevice emulatedDevice, long random, LocationVariant locationVariant){

        GetSessionInfoResponse response = null;
        Connection connection = null;

        // A fresh Stats per call holds this call's four timers. It is merged into the shared Stats
        // under "api" in the finally block below.
        Stats localStats = new Stats().init(API_CREATE_CONNECTION, API_GET_DEVICE, API_SEND_GET_AUTH_FORM, API_UPDATE_DEVICE);

        try {
            logger.info(String.format("[flow=GET_SESSION_FORM] [auth_session_id=%s] Start", sessionId));

            localStats.get(API_CREATE_CONNECTION).start();
            connection = createConnection();
            localStats.get(API_CREATE_CONNECTION).stop();

            localStats.get(API_GET_DEVICE).start();
            DeviceDAO deviceDAO = new DeviceDAO(connection);
            // The device is found by registration id. The same bean is written back after the
            // send, so changes the send makes through the helper are stored.
            DeviceBean deviceBean = deviceDAO.readByRegId(registrationId);
            DeviceHelper deviceHelper = new DeviceHelper(deviceBean, emulatedDevice);
            localStats.get(API_GET_DEVICE).stop();

            GetSessionInfoRequest request = new GetSessionInfoRequest();
            request.setSessionId(sessionId);

            CommunicationManager communicationManager = createCommunicationManager(deviceHelper);

            Pair<Integer, JsonObject> result = null;
            // The send sits in a try/finally so its timer is stopped and the bean is written back
            // even when sending throws. The send's exception then goes on to the outer catch.
            try {
                localStats.get(API_SEND_GET_AUTH_FORM).start();
                result = communicationManager.sendSyncRequest(request, true, locationVariant);
            } finally {
                localStats.get(API_SEND_GET_AUTH_FORM).stop();
                localStats.get(API_UPDATE_DEVICE).start();
                deviceDAO.update(deviceBean);
                localStats.get(API_UPDATE_DEVICE).stop();
            }

            // result can only be null here if the send threw, and in that case control never
            // reaches this line.
            int httpStatusCode = result.first;
            if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                String msg = String.format("[flow=GET_AUTH_FORM] [auth_session_id='%s'] Sending request failed", sessionId);
                throw new BaseException(msg);
            }

            Gson gson = new Gson();
            response = gson.fromJson(result.second, GetSessionInfoResponse.class);
            // A nonzero server status is thrown with the server's code. Because the parsed
            // response is already assigned, the catch keeps it: a server status of 5, for example,
            // reaches the caller as 5 with the server's description.
            if (response.getResponseStatus() != 0){
                String errMsg = String.format("[flow=GET_AUTH_FORM] [auth_session_id='%s'] Error from server. [responseStatus=%d]", sessionId, response.getResponseStatus());
                throw new BaseException(response.getResponseStatus(), errMsg);
            }

            logger.info("[flow=GET_AUTH_FORM] step passed");
        } catch (Throwable e) {
            String errMsg = String.format("GET_AUTH_FORM FAILED [registrationId=%s] [sessionId=%s]", registrationId, sessionId);
            logger.error(errMsg, e);
            // Only failures before parsing leave response null. Those get a new response with
            // status -1 and the log message as description.
            if (response == null) {
                response = new GetSessionInfoResponse();
                response.setResponseStatus(-1);
                response.setErrorDescription(errMsg);
            }
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // Runs even after a failure, so partial timings from a failed call are merged too.
            if (this.stats != null){
                this.stats.join(localStats, "api");
            }
        }
        return response;
    }

    /**
     * Builds a new manager per flow from the same base URL and timeouts. Settings such as the
     * security header therefore never leak between calls.
     */
    private CommunicationManager createCommunicationManager(DeviceHelper deviceHelper) {
        return new CommunicationManager(deviceHelper,
                                    params.getBaseConnectionUrl(), params.getHttpConnectionTimeout(),
                                    params.getHttpReadTimeout(), params.getPingConnectionTimeout(),
                                    params.getPingReadTimeout());
    }

    /**
     * User chooses action, such as authenticate/deny/pairAction
     * pass - get pass response
     * fail - get fail response, or technical error
     * @param registrationId
     * @param sessionId
     * @param userDeviceBehavior
     * @return BaseResponse
     */
    public BaseResponse userSubmit(String registrationId, String sessionId, UserDeviceBehavior userDeviceBehavior) {
        BaseResponse response = null;
        Connection connection = null;

        Stats localStats = new Stats().init(API_CREATE_CONNECTION, API_GET_DEVICE, API_SEND_VALIDATE_USER_INPUT, API_UPDATE_DEVICE);

        try {
            logger.info(String.format("[flow=VALIDATE_USER_INPUT] [auth_session_id='%s'] Start", sessionId));

            localStats.get(API_CREATE_CONNECTION).start();
            connection = createConnection();
            localStats.get(API_CREATE_CONNECTION).stop();

            localStats.get(API_GET_DEVICE).start();
            DeviceDAO deviceDAO = new DeviceDAO(connection);
            DeviceBean deviceBean = deviceDAO.readByRegId(registrationId);
            DeviceHelper deviceHelper = new DeviceHelper(deviceBean, userDeviceBehavior.getEmulatedDevice());
            localStats.get(API_GET_DEVICE).stop();

            ValidateUserInputRequest request = new ValidateUserInputRequest();
            request.setSessionId(sessionId);
            // Sends an empty values map. The user's choice is carried only by the action name and
            // the primary, trusted, ignore and interval fields.
            request.setValuesMap(new HashMap<>());
            request.setActionType(userDeviceBehavior.getUserActionType().getName());
            request.setPrimary(userDeviceBehavior.isPrimary());
            request.setTrusted(userDeviceBehavior.isTrusted());
            request.setIgnore(userDeviceBehavior.isIgnored());
            request.setInterval(userDeviceBehavior.getIgnoredInterval());

            CommunicationManager communicationManager = createCommunicationManager(deviceHelper);

            Pair<Integer, JsonObject> result = null;
            try {
                localStats.get(API_SEND_VALIDATE_USER_INPUT).start();
                // Uses the location variant chosen in the behavior, and the bean is written back
                // in the finally block whether or not the send succeeds.
                result = communicationManager.sendSyncRequest(request, true, userDeviceBehavior.getLocationVariant());
            } finally {
                localStats.get(API_SEND_VALIDATE_USER_INPUT).stop();
                localStats.get(API_UPDATE_DEVICE).start();
                deviceDAO.update(deviceBean);
                localStats.get(API_UPDATE_DEVICE).stop();
            }

            int httpStatusCode = result.first;
            if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                String msg = String.format("[flow=VALIDATE_USER_INPUT] [auth_session_id='%s'] Sending request failed", sessionId);
                throw new BaseException(msg);
            }

            Gson gson = new Gson();
            response = gson.fromJson(result.second, BaseResponse.class);

            // As in getSessionInfoResponse, a nonzero server status is thrown but the parsed
            // response is kept by the BaseException catch, so the caller sees the server's status.
            if (response.getResponseStatus() != 0) {
                String errMsg = String.format("[flow=VALIDATE_USER_INPUT] [auth_session_id='%s'] Error from server. [responseStatus=%d]", sessionId, response.getResponseStatus());
                throw new BaseException(response.getResponseStatus(), errMsg);
            }

            logger.info("[flow=VALIDATE_USER_INPUT] step passed");

        } catch (BaseException  e) {
            String msg = String.format("VALIDATE_USER_INPUT FAILED [registrationId=%s] [sessionId=%s]", registrationId, sessionId);
            logger.error(msg, e);
            if (response == null) {
                response = new BaseResponse();
                response.setResponseStatus(-1);
                response.setErrorDescription(msg);
            }
        } catch (Throwable e) {
            String msg = String.format("VALIDATE_USER_INPUT FAILED [registrationId=%s] [sessionId=%s]", registrationId, sessionId);
            logger.error(msg, e);
            response = new BaseResponse();
            response.setResponseStatus(-1);
            response.setErrorDescription(msg);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            if (this.stats != null){
                this.stats.join(localStats, "api");
            }
        }

        return response;
    }

    public UserInfoResponse getUserDeviceInfo(String deviceId, EmulatedDevice emulatedDevice, boolean isIgnored, LocationVariant locationVariant) {
        UserInfoResponse response = null;
        Connection connection = null;
        try {
            connection = createConnection();
            DeviceDAO deviceDAO = new DeviceDAO(connection);
            // The device is read by device id, and the same id is sent in the request.
            DeviceBean deviceBean = deviceDAO.read(deviceId);
            DeviceHelper deviceHelper = new DeviceHelper(deviceBean, emulatedDevice);
            UserInfoRequest request = new UserInfoRequest();
            request.setDeviceId(deviceId);

            CommunicationManager communicationManager = createCommunicationManager(deviceHelper);

            Pair<Integer, JsonObject> result = null;
            try {
                // Uses the plain send with no location variant, and the bean is written back in
                // the finally block even when the send throws.
                result = communicationManager.sendSyncRequest(request);
            } finally {
                deviceDAO.update(deviceBean);
            }

            int httpStatusCode = result.first;
            if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                String msg = String.format("[flow=USER_INFO] [device_id='%s'] Sending request failed", deviceId);
                throw new BaseException(msg);
            }

            Gson gson = new Gson();
            response = gson.fromJson(result.second, UserInfoResponse.class);

            if (response.getResponseStatus() != 0) {
                String errMsg = String.format("[flow=USER_INFO] [device_id='%s'] Error from server. [responseStatus=%d]", deviceId, response.getResponseStatus());
                throw new BaseException(response.getResponseStatus(), errMsg);
            }

            logger.info("[flow=USER_INFO] step passed");

            // After a successful reply the bean is written back a second time. Neither update's
            // count is checked.
            deviceDAO.update(deviceBean);
        } catch (BaseException e) {
            // The BaseException's own message becomes the error description when no response was
            // parsed. A parsed response with a nonzero server status is returned unchanged.
            logger.error(e.getMessage(), e);
            if (response == null) {
                response = new UserInfoResponse();
                response.setResponseStatus(-1);
                response.setErrorDescription(e.getMessage());
            }
        } catch (Throwable e) {
            String msg = String.format("USER_INFO FAILED [deviceId=%s]", deviceId);
            logger.error(msg, e);
            response = new UserInfoResponse();
            response.setResponseStatus(-1);
            response.setErrorDescription(msg);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }
    //API END

    private Connection createConnection() throws SQLException {
        logger.debug("b4 createConnection");
        Connection conn = connectionCreator.create();
        logger.debug("after createConnection");
        return conn;
    }

    /**
     * Static, so numbering is shared by all instances. AtomicInteger gives concurrent pairings
     * distinct numbers, and past Integer.MAX_VALUE the count wraps to negative values.
     */
    private static final AtomicInteger nicknameCounter = new AtomicInteger(1);

    private static String generateNickname() {
        return "user" + nicknameCounter.getAndIncrement();
    }

    /**
     * Each location case carries a numeric code from 0 to 3. Flows pass the enum itself to
     * Onboarding and CommunicationManager.
     */
    public enum LocationVariant {
        IN_GEOFENCE(0),
        NEAR_GEOFENCE(1),
        OUT_OF_GEOFENCE(2),
        NOT_AVAILABLE(3);

        private int variant;

        private LocationVariant(int variant) {
            this.variant = variant;
        }

        public int getVariant() {
            return variant;
        }

        /**
         * Searches the values in turn for a matching code. For example, 2 gives OUT_OF_GEOFENCE,
         * and a code with no match, such as 7, gives null.
         */
        public static LocationVariant getLocationVariant(int variant) {
            for (LocationVariant locationVariant : LocationVariant.values()) {
                if (variant == locationVariant.variant) {
                    return locationVariant;
                }
            }
            return null;
        }
    }
}
