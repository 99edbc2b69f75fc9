/*
 * Pairs an input object with the exception raised while handling it, so a failure can be reported
 * together with its cause.
 */
package rs.rensania.opensdc.model.invoice;

public class InvoiceError<T> {
    private T object;
    private Exception exception;

    public InvoiceError(T object, Exception e) {
        this.object = object;
        this.exception = e;
    }

    public T getObject() {
        return object;
    }

    public Exception getException() {
        return exception;
    }
}
