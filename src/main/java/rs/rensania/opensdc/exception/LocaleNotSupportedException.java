/*
 * Unchecked exception whose message is the rejected language. The handler reports it with status
 * 406.
 */
package rs.rensania.opensdc.exception;

public class LocaleNotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 4045082517306426475L;

	public LocaleNotSupportedException(String language) {
		super(language);
	}

}
