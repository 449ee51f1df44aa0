// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

import java.util.Map;

public class ValidateUserInputRequest extends BaseRequest {

    private String sessionId;
    private Map<String, String> valuesMap;
    private String actionType;
    private boolean primary;
    private boolean trusted;
    private boolean ignore;
    private String interval;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setValuesMap(Map<String, String> valuesMap) {
        this.valuesMap = valuesMap;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }
}
