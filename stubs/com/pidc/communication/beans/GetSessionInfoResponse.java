// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

public class GetSessionInfoResponse extends BaseResponse {

    private String formData;

    public String getFormData() {
        return formData;
    }
}
