/*
 * SDCException for configuration failures. It always receives a code argument, which may be null,
 * and is always critical.
 */
package rs.rensania.opensdc.exception;

public class ConfigurationServiceException extends SDCException {

    private static final long serialVersionUID = -4514535373351029574L;

    public ConfigurationServiceException(String message, String code, Throwable cause) {
        super(message, code, cause);
    }

}
