// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

/**
 * The wrapper around a request's JSON that is signed and sent.
 */
public class CommonRequest extends Request {

    private String body;

    public void setBody(String body) {
        this.body = body;
    }
}
