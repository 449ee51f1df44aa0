// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

public class GetSessionInfoRequest extends BaseRequest {

    private String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
