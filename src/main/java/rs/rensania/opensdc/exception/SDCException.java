/*
 * Abstract checked exception carrying an optional code and a critical flag. The shorter
 * constructors chain to the full one and default the code to null and critical to true.
 * ResponseExceptionHandler reads the code to choose its response.
 */
package rs.rensania.opensdc.exception;

public abstract class SDCException extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;
	private boolean critical;

	public SDCException(String message, String code, Throwable cause, boolean critical) {
		super(message, cause);
		this.code = code;
		this.critical = critical;
	}

	public SDCException(String message, String code, Throwable cause) {
		this(message, code, cause, true);
	}

	public SDCException(String message, Throwable cause) {
		this(message, null, cause);
	}

	public SDCException(String message) {
		this(message, null);
	}

	public String getCode() {
		return this.code;
	}

	public boolean isCritical() {
		return critical;
	}
}
