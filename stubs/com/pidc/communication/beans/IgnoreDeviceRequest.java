// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

public class IgnoreDeviceRequest extends BaseRequest {

    private String activationCode;
    private String deviceFp;
    private String interval;
    private String random;

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setDeviceFp(String deviceFp) {
        this.deviceFp = deviceFp;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public void setRandom(String random) {
        this.random = random;
    }
}
