/*
 * SDCException for report failures that is never critical. The two-argument constructor fills in
 * code 1999, the same code the handler returns for uncoded failures.
 */
package rs.rensania.opensdc.exception;

public class ReportServiceException extends SDCException {

    private static final long serialVersionUID = 5589187878397141984L;

    public ReportServiceException(String message, Throwable cause) {
        super(message, "1999", cause, false);
    }

    public ReportServiceException(String message, String code, Throwable cause) {
        super(message, code, cause, false);
    }

}
