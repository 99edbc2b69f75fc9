/*
 * Pairs one property name with the validation messages raised for it. In XML the messages appear
 * as error elements inside an errors wrapper.
 */
package rs.rensania.opensdc.model.error;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

public class ModelError {

    private String property;

    @JacksonXmlElementWrapper(localName="errors")
    @JacksonXmlProperty(localName="error")
    private List<String> errors;

    /**
     * The empty constructor lets a mapper create instances before filling the fields.
     */
    public ModelError() { }

    public ModelError(String property, List<String> errors) {
        this.property = property;
        this.errors = errors;
    }

    public List<String> getErrors() {
        return errors;
    }

    public String getProperty() {
        return property;
    }
}
