// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

public class VerifyActivationCodeResponse extends BaseResponse {

    private String sessionId;

    private String deviceId;

    private String publicKey;

    public String getSessionId() {
        return sessionId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
