// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

public class ProvisionResponse extends BaseResponse {

    private String encryptedSid;

    public String getEncryptedSid() {
        return encryptedSid;
    }
}
