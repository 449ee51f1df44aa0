/*
 * Holds the JSON body a client sends when pairing and renders it with Gson in toString. Gson reads
 * fields rather than getters, so the JSON keys are the field names (appId, deviceFp and so on),
 * not the accessor names. With the default Gson setup, null fields are left out of the output.
 */
package com.calleren.mobile.emulator.payload;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Format of json sent to server during pairing
 *
 */
public class ClientPayload implements Serializable {

    private static final long serialVersionUID = -5845426990773168745L;

    /**
     * Appears in JSON as "appId" even though the accessors say applicationId.
     */
    private String appId;
    private String random;
    private String deviceFp; // device fingerprint
    /**
     * Sent as "Android" unless setDeviceType replaces it.
     */
    private String deviceType = "Android";
    /**
     * Stays out of the JSON until set, because default Gson skips nulls.
     */
    private String deviceName = null;
    private ArrayList<String> pairingAnswers;

    private String ignoreInterval;

    public String getApplicationId() {
        return appId;
    }

    public void setApplicationId(String applicationId) {
        this.appId = applicationId;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getDeviceFingerprint() {
        return deviceFp;
    }

    public void setDeviceFingerprint(String deviceFingerprint) {
        this.deviceFp = deviceFingerprint;
    }

    @Override
    public String toString() {
        // A new default Gson is built on each call, giving compact output with nulls omitted.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Returns the internal list itself, so changes made through it change the payload.
     */
    public List<String> getPairingAnswers() {
        return pairingAnswers;
    }

    public void setPairingAnswers(List<String> pairingAnswers) {
        // Copies the given list, so later changes to the caller's list do not reach the payload. A
        // null argument makes the ArrayList constructor throw.
        this.pairingAnswers = new ArrayList<>(pairingAnswers);
    }

    public String getIgnoreInterval() {
        return ignoreInterval;
    }

    public void setIgnoreInterval(String ignoreInterval) {
        this.ignoreInterval = ignoreInterval;
    }
}
