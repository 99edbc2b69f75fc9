/*
 * Top-level body for a validation failure: a general message plus one ModelError per failing
 * property. In XML these appear as modelError elements inside a modelState wrapper.
 */
package rs.rensania.opensdc.model.error;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

public class ModelErrors {

    private String message;

    @JacksonXmlElementWrapper(localName = "modelState")
    @JacksonXmlProperty(localName = "modelError")
    private List<ModelError> modelState;

    public ModelErrors() { }

    /**
     * The list is stored as given, so the caller and this object share it.
     */
    public ModelErrors(String message, List<ModelError> modelState) {
        this.message = message;
        this.modelState = modelState;
    }

    public String getMessage() {
        return message;
    }

    public List<ModelError> getModelState() {
        return modelState;
    }
}
