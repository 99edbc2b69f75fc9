/*
 * SDCException for clock service failures. It takes a message and a cause, so its code is null and
 * it is critical.
 */
package rs.rensania.opensdc.exception;

public class ClockServiceException extends SDCException {

    private static final long serialVersionUID = 1795532082532750733L;

    public ClockServiceException(String message, Throwable cause) {
        super(message, cause);
    }

}
