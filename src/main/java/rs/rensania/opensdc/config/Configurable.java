/*
 * Contract for beans that receive a configuration object of type T.
 */
package rs.rensania.opensdc.config;

public interface Configurable<T> {

    void configure(T config);
}
