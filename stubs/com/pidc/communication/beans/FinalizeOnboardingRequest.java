// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

public class FinalizeOnboardingRequest extends BaseRequest {

    private String sessionId;
    private String deviceFp;
    private String deviceId;
    private String password;
    private String nickname;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDeviceFp(String deviceFp) {
        this.deviceFp = deviceFp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
