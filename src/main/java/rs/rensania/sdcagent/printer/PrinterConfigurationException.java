/*
 * Checked exception whose message is a message key, with optional arguments for formatting; the
 * message-only constructor stores null arguments.
 */
package rs.rensania.sdcagent.printer;

public class PrinterConfigurationException extends Exception {

    private static final long serialVersionUID = 2711890820852798310L;

    private Object[] args;

    public PrinterConfigurationException(String message, Object... args) {
        super(message);
        this.args = args;
    }

    public PrinterConfigurationException(String message) {
        this(message, (Object[]) null);
    }

    public Object[] getArgs() {
        return args;
    }
}
