/*
 * Checked exception with no message or data. The handler maps it to 405.
 */
package rs.rensania.opensdc.exception;

public class ModuleNotActivatedException extends Exception {

    private static final long serialVersionUID = -3638042879816441962L;

}
