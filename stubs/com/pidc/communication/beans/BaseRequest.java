// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

/**
 * A request of the phone API. Its JSON names its type, so the server can tell requests apart.
 */
public class BaseRequest extends Request {

    private final String requestType = getClass().getSimpleName();
    private MetaHeader metaHeader;
    private SecurityHeader securityHeader;

    public void setMetaHeader(MetaHeader metaHeader) {
        this.metaHeader = metaHeader;
    }

    public void setSecurityHeader(SecurityHeader securityHeader) {
        this.securityHeader = securityHeader;
    }
}
