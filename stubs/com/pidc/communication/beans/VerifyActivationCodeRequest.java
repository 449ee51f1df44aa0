// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

public class VerifyActivationCodeRequest extends BaseRequest {

    private String activationCode;
    private String deviceId;
    private String applicationId;
    private String deviceFp;
    private String deviceType;
    private boolean isPrimary;
    private boolean trusted;
    private String random;

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setDeviceFp(String deviceFp) {
        this.deviceFp = deviceFp;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setIsPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public void setRandom(String random) {
        this.random = random;
    }
}
