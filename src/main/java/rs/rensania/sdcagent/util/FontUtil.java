/*
 * Declares a public class with no fields, no methods and no explicit constructor.
 */
package rs.rensania.sdcagent.util;

public class FontUtil {
	
}
