/*
 * SDCException for invoice service failures. Every constructor leaves it critical. Only the
 * three-argument form can set a code, so the others reach the handler's uncoded branch.
 */
package rs.rensania.opensdc.exception;

public class InvoiceServiceException extends SDCException {

    private static final long serialVersionUID = 3233763043079110260L;

    public InvoiceServiceException(String message, String code, Throwable cause) {
        super(message, code, cause);
    }

    public InvoiceServiceException(String message, Throwable cause) {
        super(message, null, cause);
    }

    public InvoiceServiceException(String message) {
        super(message);
    }

}
