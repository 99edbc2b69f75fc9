/*
 * Exposes a printer's settings as a map of string keys and values.
 */
package rs.rensania.sdcagent.printer;

import java.util.Map;

public interface PrinterConfig {
    Map<String, String> getConfiguration();
}
