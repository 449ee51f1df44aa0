package com.calleren.mobile.emulator.service;

/**
 * One notification from the push service: the device's registration id and the session to answer.
 */
public class PushNotification {

    private String registrationId;
    private String sessionId;

    public String getRegistrationId() {
        return registrationId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "PushNotification [registrationId=" + registrationId + ", sessionId=" + sessionId + "]";
    }
}
