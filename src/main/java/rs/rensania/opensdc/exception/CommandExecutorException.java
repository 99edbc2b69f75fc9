/*
 * SDCException for command execution failures. It takes only a message and a cause, so its code is
 * null and it is critical.
 */
package rs.rensania.opensdc.exception;

public class CommandExecutorException extends SDCException {

    private static final long serialVersionUID = -3375261860238493082L;

    public CommandExecutorException(String message, Throwable cause) {
        super(message, cause);
    }

}
