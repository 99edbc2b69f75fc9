/*
 * SDCException for card service failures. Its constructors cover each mix of message, code, cause
 * and critical flag, and one also records a status word.
 */
package rs.rensania.opensdc.exception;

import rs.rensania.opensdc.util.StringUtil;

public class CardServiceException extends SDCException {

    private static final long serialVersionUID = -3775602918628041548L;

    /**
     * Stays zero unless the status-word constructor was used.
     */
    private int sw;

    public CardServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CardServiceException(String message, String code, Throwable cause, boolean critical) {
        super(message, code, cause, critical);
    }

    public CardServiceException(String message, Throwable cause, boolean critical) {
        super(message, null, cause, critical);
    }

    public CardServiceException(String message, String code, Throwable cause) {
        super(message, code, cause);
    }

    public CardServiceException(String message) {
        super(message);
    }

    /**
     * StringUtil.swToHex formats the status word into the message, so "Read failed" becomes "Read
     * failed (<hex>) " with a trailing space. The exception has no cause, is non-critical and
     * keeps sw for getSW().
     */
    public CardServiceException(String message, String code, int sw) {
        this(message + " (" + StringUtil.swToHex(sw) + ") ", code, null, false);
        this.sw = sw;
    }

    public int getSW() {
        return sw;
    }
}
