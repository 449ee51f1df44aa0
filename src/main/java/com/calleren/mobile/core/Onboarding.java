/*
 * Drives an emulated device through server onboarding as a chain of synchronous request steps:
 * activation-code verification, provisioning, OTP test and finalization, plus a later
 * registration-id update. Each step builds a request from the shared DeviceBean and the session
 * id, sends it through a freshly created CommunicationManager, and throws BaseException unless the
 * HTTP status is 200 and the response's responseStatus is 0. verifyActivationCode must run before
 * the steps that send sessionId, because it is the only place that sets it. For a new device it
 * also stores the server's public key, which provisioning and the registration-id update decode
 * and encrypt with.
 */
package com.calleren.mobile.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pidc.communication.beans.BaseResponse;
import com.pidc.communication.beans.FinalizeOnboardingRequest;
import com.pidc.communication.beans.ProvisionRequest;
import com.pidc.communication.beans.ProvisionResponse;
import com.pidc.communication.beans.TestOtpRequest;
import com.pidc.communication.beans.TestOtpResponse;
import com.pidc.communication.beans.UpdateRegistrationIdRequest;
import com.pidc.communication.beans.VerifyActivationCodeRequest;
import com.pidc.communication.beans.VerifyActivationCodeResponse;
import com.calleren.dao.DeviceBean;
import com.calleren.exceptions.BaseException;
import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.mobile.api.model.EmulatedDevice;
import com.calleren.mobile.emulator.DeviceState;
import com.calleren.utils.Pair;

import java.net.HttpURLConnection;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

import org.accells.util.encryption.AccellsSecurityUtil;
import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Onboarding {

    public enum OnboardingType {
        PUSHLESS,
        PUSHLESS_AND_UPDATE_REG_ID,
        REGULAR
    }

    /**
     * Shared by every step; each step logs a Start line and a "step passed" line tagged with its
     * flow name.
     */
    private static final Logger logger = LoggerFactory.getLogger(Onboarding.class);

    private DeviceHelper deviceHelper;
    private DeviceBean deviceBean;
    /**
     * Set only by saveVerifyActivationCodeData; sent by provisioning, test OTP and finalization,
     * and logged by every step after verification.
     */
    private String sessionId;
    /**
     * False for a newly built device, true for a reused bean; when true, verification does not
     * overwrite the bean's device id and public key.
     */
    private boolean activated;

    private String baseConnectionUrl;

    private int pingConnectionTimeout;
    private int pingReadTimeout;
    private int httpConnectionTimeout;
    private int httpReadTimeout;

    /**
     * Replaced on every startProvision call; its private half decrypts the SID the server returns.
     */
    private KeyPair pushlessKeyPair = null;

    /**
     * Builds a new device identity: a fresh bean holding only the API version and the device-state
     * fingerprint, so device id and public key come later from verification.
     */
    public Onboarding(EmulatedDevice emulatedDevice, String baseUrl,
                      int defaultConnectionTimeout, int defaultReadTimeout,
                      int pingConnectionTimeout, int pingReadTimeout, DeviceState deviceState) throws Throwable {
        deviceBean = new DeviceBean();
        // Parsing API_VERSION ("13.0") and casting to int gives an API version of 13.
        deviceBean.setApiVersion((int) Float.parseFloat(CommunicationManager.API_VERSION));
        deviceBean.setDeviceFingerPrint(deviceState.getDeviceFP());

        // Left false so saveVerifyActivationCodeData writes the server-issued device id and public
        // key into the new bean.
        this.activated = false;

        init(deviceBean, emulatedDevice, baseUrl, defaultConnectionTimeout, defaultReadTimeout, pingConnectionTimeout, pingReadTimeout);
    }

    /**
     * Reuses a bean that already holds a device identity, so verification only refreshes the
     * session id.
     */
    public Onboarding(DeviceBean deviceBean, EmulatedDevice emulatedDevice, String baseUrl,
                      int defaultConnectionTimeout, int defaultReadTimeout,
                      int pingConnectionTimeout, int pingReadTimeout) throws Throwable {
        init(deviceBean, emulatedDevice, baseUrl, defaultConnectionTimeout, defaultReadTimeout, pingConnectionTimeout, pingReadTimeout);
        this.activated = true;
    }

    /**
     * Shared by both constructors; stores the timeouts that createCommunicationManager hands to
     * each request.
     */
    private void init(DeviceBean deviceBean, EmulatedDevice emulatedDevice, String baseUrl,
                      int defaultConnectionTimeout, int defaultReadTimeout,
                      int pingConnectionTimeout, int pingReadTimeout) {
        this.deviceBean = deviceBean;

        // The helper wraps the same bean and emulated device, and every CommunicationManager
        // receives it.
        deviceHelper = new DeviceHelper(deviceBean, emulatedDevice);
        baseConnectionUrl = baseUrl;

        httpConnectionTimeout = defaultConnectionTimeout;
        httpReadTimeout = defaultReadTimeout;

        this.pingConnectionTimeout = pingConnectionTimeout;
        this.pingReadTimeout = pingReadTimeout;
    }


    public DeviceBean getDeviceBean() {
        return deviceBean;
    }

    /**
     * @param activationCode the activation code
     */
    public void verifyActivationCode(
            String activationCode,
            OnboardingType onboardingType,
            boolean shouldIncludeDeviceIdForSecurityHeader,
            DeviceState deviceState,
            MobileAutomationAPI.LocationVariant locationVariant) throws Throwable {
        // The request carries ids from the bean and the device state. The session id and identity
        // are stored only after both the HTTP and server status checks pass.
        logger.info("[flow=VERIFY_ACTIVATION_CODE] Start");

        //verify activation code request
        VerifyActivationCodeRequest requestVerifyActivation = new VerifyActivationCodeRequest();
        requestVerifyActivation.setActivationCode(activationCode);

        if (shouldIncludeDeviceIdForSecurityHeader) {
            requestVerifyActivation.setDeviceId(deviceBean.getDeviceId());
        }

        // The app id is written to the bean as well as to the request, so the bean keeps it after
        // this step.
        deviceBean.setApplicationId(deviceState.getAppId());
        requestVerifyActivation.setDeviceId(deviceBean.getDeviceId());
        requestVerifyActivation.setApplicationId(deviceState.getAppId());
        requestVerifyActivation.setDeviceFp(deviceBean.getDeviceFingerPrint());
        requestVerifyActivation.setDeviceType(deviceHelper.getDeviceType());
        requestVerifyActivation.setIsPrimary(deviceState.isPairAsPrimary());
        requestVerifyActivation.setTrusted(deviceState.isPairAsTrusted());
        // The device state's random value is sent as its decimal string form.
        requestVerifyActivation.setRandom(String.valueOf(deviceState.getRandom()));

        CommunicationManager communicationManager = createCommunicationManager();
        // The same flag decides whether the manager adds its security header to this request.
        communicationManager.setIncludeSecurityHeader(shouldIncludeDeviceIdForSecurityHeader);
        Pair<Integer, JsonObject> sendSyncRequestResult = communicationManager.sendSyncRequest(requestVerifyActivation);
        int httpStatus = sendSyncRequestResult.first;
        // A non-200 status fails before the body is parsed; the message includes the full request
        // JSON.
        if (httpStatus != HttpURLConnection.HTTP_OK) {
            throw new BaseException(String.format("[flow=VERIFY_ACTIVATION_CODE] Sending request failed. httpStatusCode=%d. Request is: %s ", httpStatus, requestVerifyActivation.toJsonString()));
        }

        VerifyActivationCodeResponse verifyActivationCodeResponse = new Gson().fromJson(sendSyncRequestResult.second, VerifyActivationCodeResponse.class);
        // A non-zero responseStatus is carried as the exception's code, so callers can tell server
        // errors from transport failures.
        if (verifyActivationCodeResponse.getResponseStatus() != 0) {
            throw new BaseException(verifyActivationCodeResponse.getResponseStatus(), String.format("[flow=VERIFY_ACTIVATION_CODE] Error from server. [responseStatus=%d]. Request is: %s ", verifyActivationCodeResponse.getResponseStatus(), requestVerifyActivation.toJsonString()));
        }

        logger.info("[flow=VERIFY_ACTIVATION_CODE] step passed");
        saveVerifyActivationCodeData(verifyActivationCodeResponse);
    }

    /**
     * Pushless provisioning: a null registration id means the counter is encrypted alone and the
     * request is flagged pushless.
     */
    public void handshake(
            MobileAutomationAPI.LocationVariant locationVariant) throws Throwable {
        startProvision(null, locationVariant);
    }

    private void saveVerifyActivationCodeData(VerifyActivationCodeResponse verifyActivationCodeResponse) {
        // The session id is always replaced, even for an activated device.
        sessionId = verifyActivationCodeResponse.getSessionId();
        String deviceId = verifyActivationCodeResponse.getDeviceId();
        String publicKey = verifyActivationCodeResponse.getPublicKey();

        // An activated device keeps its stored identity and gets only a new session from
        // verification.
        if (!activated) {
            deviceBean.setDeviceId(deviceId);
            deviceBean.setPublicKey(publicKey);
        }
    }

    /**
     * @param registrationId the registration id; null for a pushless provisioning
     */
    public void startProvision(
            String registrationId,
            MobileAutomationAPI.LocationVariant locationVariant) throws Throwable {

        // Comes from verification or from the reused bean; a null key throws NullPointerException
        // at getBytes below.
        String pubKeyBase64Str = deviceBean.getPublicKey();
        logger.info(String.format("[flow=PROVISIONING] [auth_session_id=%s] Start", sessionId));

        // The counter is stored on the bean before any request, so a failed provisioning still
        // leaves the new counter there.
        long otpCounter = AccellsSecurityUtil.generateRandomNumber();
        deviceBean.setOtpCounter(otpCounter);
        String otpCounterStr = AccellsSecurityUtil.longToHexWithLeadingZero(otpCounter);

        byte[] decoded = Base64.decodeBase64(pubKeyBase64Str.getBytes("utf-8"));
        // The plaintext is the counter's hex string followed by the registration id, or the
        // counter alone when the id is null. It is encrypted with the server public key decoded
        // from Base64.
        String encryptedCounterRegId = AccellsSecurityUtil.encrypt(decoded, otpCounterStr + (registrationId == null ? "" : registrationId));

        // A new 2048-bit RSA pair is made through the BouncyCastle provider on each call;
        // getInstance throws NoSuchProviderException if that provider is not registered.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
        kpg.initialize(2048);
        pushlessKeyPair = kpg.generateKeyPair();
        // The encoded private key is stored Base64 on the bean before the request is sent,
        // replacing any earlier key even if this call later fails.
        byte[] keyBytes = pushlessKeyPair.getPrivate().getEncoded();
        String privateKeyAsString = new String(Base64.encodeBase64(keyBytes));
        deviceBean.setPrivateKey(privateKeyAsString);
        PublicKey publicKey = pushlessKeyPair.getPublic();
        // Only the public half goes to the server, which uses it to encrypt the SID in its
        // response.
        String publicKeyAsBase64 = AccellsSecurityUtil.toBase64(publicKey);

        ProvisionRequest provisionRequest = new ProvisionRequest();
        provisionRequest.setSessionId(sessionId);
        provisionRequest.setDeviceFp(deviceBean.getDeviceFingerPrint());
        provisionRequest.setDeviceId(deviceBean.getDeviceId());
        provisionRequest.setDeviceType(deviceHelper.getDeviceType());
        provisionRequest.setEncryptedCounterAndRegId(encryptedCounterRegId);
        provisionRequest.setPublicKey(publicKeyAsBase64);
        // Pushless is true exactly when no registration id was given.
        provisionRequest.setPushless(registrationId == null);

        CommunicationManager communicationManager = createCommunicationManager();
        // This request goes out with both the ping check and the security header turned off.
        communicationManager.setPingCheck(false);
        communicationManager.setIncludeSecurityHeader(false);
        Pair<Integer, JsonObject> sendSyncRequestResult = communicationManager.sendSyncRequest(provisionRequest);
        int httpStatus = sendSyncRequestResult.first;
        if (httpStatus != HttpURLConnection.HTTP_OK) {
            throw new BaseException(String.format("[flow=PROVISIONING] [auth_session_id=%s] Sending request failed", sessionId));
        }
        ProvisionResponse provisionResponse = new Gson().fromJson(sendSyncRequestResult.second, ProvisionResponse.class);
        if (provisionResponse.getResponseStatus() != 0) {
            throw new BaseException(provisionResponse.getResponseStatus(), String.format("[flow=PROVISIONING] [auth_session_id=%s] Error from server. [responseStatus=%d]", sessionId, provisionResponse.getResponseStatus()));
        }
        String encryptedSidAsBase64 = provisionResponse.getEncryptedSid();

        // the server encrypts the SID with the public key sent above
        PrivateKey privateKey = pushlessKeyPair.getPrivate();
        // The cipher is looked up by the key's algorithm name alone, so no mode or padding is
        // named here and the provider's defaults for RSA apply.
        Cipher cipher = Cipher.getInstance(privateKey.getAlgorithm(), BouncyCastleProvider.PROVIDER_NAME);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] encryptedSid = Base64.decodeBase64(encryptedSidAsBase64);
        byte[] sidAsBytes = cipher.doFinal(encryptedSid);
        // The bytes are decoded with the platform default charset.
        String sid = new String(sidAsBytes);

        // The SID is decrypted only after the server's status is checked above. It is stored on
        // the bean before the check below, so the bean holds it even when this method then throws.
        deviceBean.setSid(sid);

        // new String never yields null, so in effect this rejects an empty or whitespace-only SID.
        if (sid == null || sid.trim().length() == 0) {
            throw new BaseException("Can not generate real SID, because SID is empty");
        }

        logger.info("[flow=PROVISIONING] step passed");
    }

    /**
     * Proves the session is usable by sending only its id; the ping check is off and the security
     * header keeps the manager's default.
     */
    public void testOtp() throws Throwable {
        logger.info(String.format("[flow=TEST_OTP] [auth_session_id=%s] Start", sessionId));

        TestOtpRequest testOtpRequest = new TestOtpRequest();
        testOtpRequest.setSessionId(sessionId);

        // A new manager per step means flags set for one request never carry over to another.
        CommunicationManager communicationManager = createCommunicationManager();
        communicationManager.setPingCheck(false);
        Pair<Integer, JsonObject> sendSyncRequestResult = communicationManager.sendSyncRequest(testOtpRequest);

        int httpStatus = sendSyncRequestResult.first;
        if (httpStatus != HttpURLConnection.HTTP_OK) {
            throw new BaseException(String.format("[flow=TEST_OTP] [auth_session_id=%s] Sending request failed", sessionId));
        }
        TestOtpResponse testOtpResponse = new Gson().fromJson(sendSyncRequestResult.second, TestOtpResponse.class);
        if (testOtpResponse.getResponseStatus() != 0) {
            throw new BaseException(testOtpResponse.getResponseStatus(), String.format("[flow=TEST_OTP] [auth_session_id=%s] Error from server. [responseStatus=%d]", sessionId, testOtpResponse.getResponseStatus()));
        }

        logger.info("[flow=TEST_OTP] step passed");

    }

    /**
     * Ends onboarding for the current session, registering the device under the given nickname
     * with no password.
     */
    public void finalizeOnboarding(String stubNickname, boolean isMobileSecuredVariant) throws Throwable {
        logger.info(String.format("[flow=FINALIZE_ONBOARDING] [auth_session_id=%s] Start", sessionId));

        FinalizeOnboardingRequest finalizeOnboardingRequest = new FinalizeOnboardingRequest();
        finalizeOnboardingRequest.setSessionId(sessionId);
        finalizeOnboardingRequest.setDeviceFp(deviceBean.getDeviceFingerPrint());
        finalizeOnboardingRequest.setDeviceId(deviceBean.getDeviceId());
        // The password is sent explicitly as null.
        finalizeOnboardingRequest.setPassword(null);
        finalizeOnboardingRequest.setNickname(stubNickname);

        CommunicationManager communicationManager = createCommunicationManager();
        communicationManager.setPingCheck(false);
        Pair<Integer, JsonObject> sendSyncRequestResult = communicationManager.sendSyncRequest(finalizeOnboardingRequest);

        int httpStatus = sendSyncRequestResult.first;
        if (httpStatus != HttpURLConnection.HTTP_OK) {
            throw new BaseException(String.format("[flow=FINALIZE_ONBOARDING] [auth_session_id=%s] Sending request failed", sessionId));
        }
        // Only the shared base status is read, since finalization's response is parsed as a plain
        // BaseResponse.
        BaseResponse baseResponse = new Gson().fromJson(sendSyncRequestResult.second, BaseResponse.class);
        if (baseResponse.getResponseStatus() != 0) {
            throw new BaseException(baseResponse.getResponseStatus(), String.format("[flow=FINALIZE_ONBOARDING] [auth_session_id=%s] Error from server. [responseStatus=%d]", sessionId, baseResponse.getResponseStatus()));
        }

        logger.info("[flow=FINALIZE_ONBOARDING] step passed");
    }

    /**
     * Encrypts the new push token with the server public key held on the bean; a null token is
     * encrypted as an empty string.
     */
    public void updateRegistrationId(String newPushToken, boolean isMobileSecuredVariant) throws Throwable {
        String pubKeyBase64Str = deviceBean.getPublicKey();

        logger.info(String.format("[flow=UPDATE_REGISTRATION_ID] [auth_session_id=%s] Start", sessionId));
        // As in provisioning, a bean without a public key makes this line throw
        // NullPointerException.
        byte[] decoded = Base64.decodeBase64(pubKeyBase64Str.getBytes("utf-8"));
        String encryptedRegistrationId = AccellsSecurityUtil.encrypt(decoded, newPushToken == null ? "" : newPushToken);

        UpdateRegistrationIdRequest updateRegistrationIdRequest = new UpdateRegistrationIdRequest();
        updateRegistrationIdRequest.setDeviceFp(deviceBean.getDeviceFingerPrint());
        updateRegistrationIdRequest.setDeviceId(deviceBean.getDeviceId());
        updateRegistrationIdRequest.setEncryptedRegistrationId(encryptedRegistrationId);

        CommunicationManager communicationManager = createCommunicationManager();
        communicationManager.setPingCheck(false);
        // Unlike provisioning, this request includes the security header.
        communicationManager.setIncludeSecurityHeader(true);
        Pair<Integer, JsonObject> sendSyncRequestResult = communicationManager.sendSyncRequest(updateRegistrationIdRequest);
        int httpStatus = sendSyncRequestResult.first;
        if (httpStatus != HttpURLConnection.HTTP_OK) {
            throw new BaseException(String.format("[flow=UPDATE_REGISTRATION_ID] [auth_session_id=%s] Sending request failed", sessionId));
        }
        BaseResponse baseResponse = new Gson().fromJson(sendSyncRequestResult.second, BaseResponse.class);
        if (baseResponse.getResponseStatus() != 0) {
            throw new BaseException(baseResponse.getResponseStatus(), String.format("[flow=UPDATE_REGISTRATION_ID] [auth_session_id=%s] Error from server. [responseStatus=%d]", sessionId, baseResponse.getResponseStatus()));
        }

        // The bean is updated only after both status checks pass; with a null token the bean
        // stores null while the server received the encrypted empty string.
        deviceBean.setRegistrationId(newPushToken);
        logger.info("[flow=UPDATE_REGISTRATION_ID] step passed");
    }

    /**
     * Every step gets a new manager with the stored timeouts. Per-request settings such as the
     * ping check and security header must be set on each one.
     */
    private CommunicationManager createCommunicationManager() {
        return new CommunicationManager(deviceHelper, baseConnectionUrl, httpConnectionTimeout, httpReadTimeout, pingConnectionTimeout, pingReadTimeout);
    }
}
