// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

public class SecurityHeader {

    private String deviceFp;
    private String deviceId;
    private String otp;
    private String timestamp;
    private String timezone;
    private LocationHeader locationHeader;

    public void setDeviceFp(String deviceFp) {
        this.deviceFp = deviceFp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setLocationHeader(LocationHeader locationHeader) {
        this.locationHeader = locationHeader;
    }
}
