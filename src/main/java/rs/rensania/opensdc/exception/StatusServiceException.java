/*
 * SDCException for status service failures. Both constructors keep it critical, and only the coded
 * one sets a code.
 */
package rs.rensania.opensdc.exception;

public class StatusServiceException extends SDCException {

    private static final long serialVersionUID = -2626684295601435047L;

    public StatusServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public StatusServiceException(String message, String code, Throwable cause) {
        super(message, code, cause);
    }

}
