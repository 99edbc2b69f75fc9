/*
 * SDCException for remote service failures. It is always critical, and without a code the handler
 * answers with status 1999.
 */
package rs.rensania.opensdc.exception;

public class RemoteServiceException extends SDCException {

    private static final long serialVersionUID = -3693216924633821119L;

    public RemoteServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteServiceException(String message, String code, Throwable cause) {
        super(message, code, cause);
    }

}
