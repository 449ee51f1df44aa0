// Replacement for the maker's org.accells.util library, which no registry serves: called members only.
package org.accells.util.exception;

public class AccellsSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccellsSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
