/*
 * SDCException for security service failures. It is always critical and has no code, and one
 * constructor also marks the failure as a keystore error.
 */
package rs.rensania.opensdc.exception;

public class SecurityServiceException extends SDCException {

    private static final long serialVersionUID = -647079176174592971L;

    /**
     * Stays false unless set by the three-argument constructor.
     */
    private boolean keystoreError;

    public SecurityServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecurityServiceException(String message, Throwable cause, boolean keystoreError) {
        super(message, cause);
        this.keystoreError = keystoreError;
    }

    public SecurityServiceException(String message) {
        super(message);
    }

    public boolean isKeystoreError() {
        return keystoreError;
    }
}
