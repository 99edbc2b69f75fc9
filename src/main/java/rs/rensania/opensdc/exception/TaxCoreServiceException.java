/*
 * Checked exception that wraps a cause and records whether it was an internet connection problem.
 * It does not extend SDCException, so it has no code, and ResponseExceptionHandler has no case for
 * it.
 */
package rs.rensania.opensdc.exception;

public class TaxCoreServiceException extends Exception {

    private static final long serialVersionUID = -3108188887544238350L;

    private boolean internetConnectionProblem;

    public TaxCoreServiceException(Throwable cause, boolean internetConnectionProblem) {
        super(cause);
        this.internetConnectionProblem = internetConnectionProblem;
    }

    /**
     * Defaults the connection-problem flag to false.
     */
    public TaxCoreServiceException(Throwable cause) {
        this(cause, false);
    }

    public boolean isInternetConnectionProblem() {
        return internetConnectionProblem;
    }

}
