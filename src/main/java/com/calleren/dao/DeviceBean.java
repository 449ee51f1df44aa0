/*
 * Mutable holder for one stored device, filled by the data-access code on reads and handed back to
 * it on create and update; the setters make no checks, so nulls and any values pass straight
 * through.
 */
package com.calleren.dao;

/**
 * One paired device as the Devices table keeps it. publicKey is the server's key, privateKey the
 * device's own, both in Base64.
 */
public class DeviceBean {

    /**
     * With applicationId this serves as a lookup key for a device.
     */
    private String deviceFingerPrint;
    private String deviceId;
    /**
     * Null for devices whose onboarding stores none; when set it is another lookup key, and two
     * rows sharing one make that lookup throw.
     */
    private String registrationId;
    private String sid;
    /**
     * Moves up by one for each offline OTP the API makes, and the OTP sent to the server is drawn
     * from it, so a counter pushed far ahead makes the server refuse the OTP.
     */
    private long otpCounter;
    private int apiVersion;
    private String publicKey;
    private String privateKey;
    private String applicationId;

    public String getDeviceFingerPrint() {
        return deviceFingerPrint;
    }

    public void setDeviceFingerPrint(String deviceFingerPrint) {
        this.deviceFingerPrint = deviceFingerPrint;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public long getOtpCounter() {
        return otpCounter;
    }

    public void setOtpCounter(long otpCounter) {
        this.otpCounter = otpCounter;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Leaves out the SID and the keys, since DeviceDAO logs this text.
     */
    @Override
    public String toString() {
        // Null fields print as the word null.
        return "DeviceBean [deviceFingerPrint=" + deviceFingerPrint + ", deviceId=" + deviceId
                + ", registrationId=" + registrationId + ", otpCounter=" + otpCounter
                + ", apiVersion=" + apiVersion + ", applicationId=" + applicationId + "]";
    }
}
