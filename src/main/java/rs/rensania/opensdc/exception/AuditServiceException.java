/*
 * Failure raised by audit operations, a subtype of SDCException, built with a message and
 * optionally the underlying cause.
 */
package rs.rensania.opensdc.exception;

public class AuditServiceException extends SDCException {

    private static final long serialVersionUID = -4160381327935460318L;

    public AuditServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuditServiceException(String message) {
        super(message);
    }

}
