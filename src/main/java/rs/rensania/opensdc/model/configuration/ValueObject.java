/*
 * Holder of a single string value, which stays null when built with the no-argument constructor.
 */
package rs.rensania.opensdc.model.configuration;

public class ValueObject {

    private String value;

    public ValueObject() {
    }

    public ValueObject(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
