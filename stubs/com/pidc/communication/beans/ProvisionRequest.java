// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

public class ProvisionRequest extends BaseRequest {

    private String sessionId;
    private String deviceFp;
    private String deviceId;
    private String deviceType;
    private String encryptedCounterAndRegId;
    private String publicKey;
    private boolean pushless;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDeviceFp(String deviceFp) {
        this.deviceFp = deviceFp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setEncryptedCounterAndRegId(String encryptedCounterAndRegId) {
        this.encryptedCounterAndRegId = encryptedCounterAndRegId;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setPushless(boolean pushless) {
        this.pushless = pushless;
    }
}
