/*
 * Mutable settings that decide how one emulated device reacts to a push: the EmulatedDevice it
 * presents, the location variant it reports and the user action it takes, plus flags and a random
 * value. Instances are stored in UserDeviceBehaviorContainer and read by MobileEmulatorRunnable.
 * That class checks the location variant and hands the device and the whole behavior to
 * MobileAutomationAPI.
 */
package com.calleren.mobile.emulator.service;

import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.mobile.api.model.EmulatedDevice;

public class UserDeviceBehavior {

    private EmulatedDevice emulatedDevice;
    /**
     * Reaches the server side through the behavior passed to userSubmit.
     */
    private MobileEmulatorRunnable.UserAction userActionType;
    /**
     * NOT_AVAILABLE makes MobileEmulatorRunnable.run return without fetching the session or
     * answering.
     */
    private MobileAutomationAPI.LocationVariant locationVariant;

    public boolean isTrusted() {
        return isTrusted;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    private boolean isTrusted;

    public long getRandom() {
        return random;
    }

    public void setRandom(long random) {
        this.random = random;
    }

    /**
     * Replaced by UserDeviceBehaviorContainer.updateUserDeviceBehaviorRandom, which parses it from
     * a string.
     */
    private long random;
    private boolean isPrimary;
    private boolean isIgnored;
    private String ignoredInterval;

    public boolean isDeviceAvailabe() {
        return isDeviceAvailabe;
    }

    public void setDeviceAvailabe(boolean deviceAvailabe) {
        isDeviceAvailabe = deviceAvailabe;
    }

    /**
     * Kept apart from the location variant. Of the two, MobileEmulatorRunnable.run checks only the
     * variant to decide whether the phone answers.
     */
    private boolean isDeviceAvailabe;

    public MobileAutomationAPI.LocationVariant getLocationVariant() {
        return locationVariant;
    }

    public void setLocationVariant(MobileAutomationAPI.LocationVariant locationVariant) {
        this.locationVariant = locationVariant;
    }

    public MobileEmulatorRunnable.UserAction getUserActionType() {
        return userActionType;
    }

    public void setUserActionType(MobileEmulatorRunnable.UserAction userAction) {
        this.userActionType = userAction;
    }

    public void setTrusted(boolean trusted) {
        isTrusted = trusted;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    public EmulatedDevice getEmulatedDevice() {
        return emulatedDevice;
    }

    public void setEmulatedDevice(EmulatedDevice emulatedDevice) {
        this.emulatedDevice = emulatedDevice;
    }



    public boolean isIgnored() {
        return isIgnored;
    }

    public void setIgnored(boolean ignored) {
        isIgnored = ignored;
    }

    public String getIgnoredInterval() {
        return ignoredInterval;
    }

    public void setIgnoredInterval(String ignoredInterval) {
        this.ignoredInterval = ignoredInterval;
    }
}
