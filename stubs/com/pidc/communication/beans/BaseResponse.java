// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

/**
 * The server's answer: responseStatus 0 on success.
 */
public class BaseResponse {

    private int responseStatus;
    private String errorDescription;

    public int getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
