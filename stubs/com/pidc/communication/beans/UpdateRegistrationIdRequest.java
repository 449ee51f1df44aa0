// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

public class UpdateRegistrationIdRequest extends BaseRequest {

    private String deviceFp;
    private String deviceId;
    private String encryptedRegistrationId;

    public void setDeviceFp(String deviceFp) {
        this.deviceFp = deviceFp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEncryptedRegistrationId(String encryptedRegistrationId) {
        this.encryptedRegistrationId = encryptedRegistrationId;
    }
}
