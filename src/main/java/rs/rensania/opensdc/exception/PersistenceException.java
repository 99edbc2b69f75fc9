/*
 * SDCException for persistence failures. Both constructors keep it critical, and only the coded
 * one gives the handler a code to return.
 */
package rs.rensania.opensdc.exception;

public class PersistenceException extends SDCException {

    private static final long serialVersionUID = 5391440449717300748L;

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);

    }

    public PersistenceException(String message, String code, Throwable cause) {
        super(message, code, cause);
    }

}
