/*
 * Turns exceptions thrown by request handlers into HTTP responses, with one handler method per
 * exception type chosen by Spring's @ControllerAdvice dispatch. Invoice validation failures become
 * 400 responses that list messages per property; before returning, both the error body and the
 * rejected request are serialized to JSON for a warning log. An unsupported locale gives 406 with
 * the languages the message service reports. Certificate and SDC errors give 423, and SDC errors
 * also publish an error notification through the event publisher. A module that is not activated
 * gives 405 with a plain text body.
 */
package rs.rensania.opensdc.exception;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.model.error.ModelError;
import rs.rensania.opensdc.model.error.ModelErrors;
import rs.rensania.opensdc.model.status.StatusCode;
import rs.rensania.opensdc.service.MessageService;

/**
 * Spring Boot REST exception handler
 */
@ControllerAdvice
public class ResponseExceptionHandler extends ResponseEntityExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseExceptionHandler.class);
    /**
     * The mapper, publisher and message service are set once by the constructor and only read
     * afterward: the mapper writes log output, the publisher sends notifications and the message
     * service supplies the language list.
     */
    private ObjectMapper objectMapper;
    private ApplicationEventPublisher eventPublisher;
    private MessageService messageService;
    
    @Autowired
    public ResponseExceptionHandler(ObjectMapper objectMapper, ApplicationEventPublisher eventPublisher, MessageService messageService) {
        this.objectMapper = objectMapper;
        this.eventPublisher = eventPublisher;
        this.messageService = messageService;
    }
    
    /** Validation error */
    @ExceptionHandler(value = { InvoiceValidationException.class })
    public ResponseEntity<ModelErrors> handleValidationException(Exception ex, WebRequest request)
            throws JsonGenerationException, JsonMappingException, IOException {
        // The cast holds because @ExceptionHandler routes only InvoiceValidationException and its
        // subclasses to this method.
        InvoiceValidationException exception = (InvoiceValidationException) ex;
        ModelErrors errors;
        // Invoice Request Validation error
        if (exception.getConstraints().size() > 0) {
            List<ModelError> listErrors = new ArrayList<>();
            // For each constraint, this gathers the messages of every constraint that shares its
            // property path. If two constraints are on "items[0].name", the loop visits that path
            // twice, so the list gets two entries for it and each entry carries both messages.
            exception.getConstraints().stream().map(c -> c.getPropertyPath()).forEach(p -> {
                List<String> codes = exception.getConstraints().stream().filter(c -> c.getPropertyPath().equals(p))
                        .map(c -> c.getMessage()).collect(Collectors.toList());
                listErrors.add(new ModelError(p.toString(), codes));
            });
            errors = new ModelErrors("Invoice Request validation failed", listErrors);
        }
        // Other validation error (not related to Invoice Request)
        else {
            // With no constraints, the exception's own path and single error message make a
            // one-entry list instead.
            ModelError error = new ModelError(exception.getPath(), Arrays.asList(exception.getError()));
            errors = new ModelErrors("Request validation failed", Arrays.asList(error));
        }
        // Serialization can throw the Jackson and IO exceptions declared above. If it does, that
        // exception escapes this handler and the 400 body is never returned.
        StringWriter w = new StringWriter();
        objectMapper.writeValue(w, errors);
        String jsonErrors = w.getBuffer().toString();
        // A fresh writer is needed here; reusing the first one would append the request JSON after
        // the errors JSON.
        w = new StringWriter();
        objectMapper.writeValue(w, exception.getRequest());
        String jsonRequest = w.getBuffer().toString();
        LOGGER.warn("Invoice Request validation failed [error = {}, request = {} ]", jsonErrors, jsonRequest);
        return ResponseEntity.badRequest().body(errors);
    }

    /** Locale not supported error */
    @ExceptionHandler(value = { LocaleNotSupportedException.class })
    public ResponseEntity<?> handleLocaleNotSupportedException(Exception ex, WebRequest request) {
        // Joins the supported language codes with ", ": for ["sr", "en"] the message ends
        // "Supported languages are: sr, en". The header name "Accept-Language" is used as the
        // property of the single error.
        ModelErrors errors = new ModelErrors(
                "Language not supported. Supported languages are: "
                        + messageService.getSupportedLanguages().stream().collect(Collectors.joining(", ")),
                Arrays.asList(new ModelError("Accept-Language", Arrays.asList(ex.getMessage()))));
        return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(errors);
    }

    /** Certificate error (expired, not valid) */
    @ExceptionHandler(value = { CertificateException.class })
    public ResponseEntity<ModelErrors> handleCertificateException(Exception ex, WebRequest request)
            throws JsonGenerationException, JsonMappingException, IOException {
        // Logs the full stack trace. The client only gets a fixed message with a null error list.
        LOGGER.error("Invalid certificate", ex);
        ModelErrors errors = new ModelErrors("Certificate has expired or not yet valid", null);
        return ResponseEntity.status(HttpStatus.LOCKED).body(errors);
    }
    
    /** SDC exception */
    @ExceptionHandler(value = { SDCException.class })
    public ResponseEntity<?> handleSDCException(Exception ex, WebRequest request) {
        SDCException sdcEx = (SDCException) ex;
        // Code "1999" takes the same branch as a missing code. For "2100" this logs a warning,
        // publishes a notification keyed "2100" and returns StatusCode("2100"). For null or "1999"
        // it logs the stack trace, publishes "error.unexpected-error" and returns
        // StatusCode("1999"). Both branches answer 423.
        if (sdcEx.getCode() != null && !sdcEx.getCode().equals("1999")) {
            LOGGER.warn("{} [{}]", ex.getMessage(), sdcEx.getCode());
            eventPublisher.publishEvent(Notification.error(sdcEx.getCode(), this));
            return ResponseEntity.status(HttpStatus.LOCKED).body(new StatusCode(sdcEx.getCode()));
        } else {
            String message = "Error while processing request";
            LOGGER.error(message, ex);
            eventPublisher.publishEvent(Notification.error("error.unexpected-error", this));
            return ResponseEntity.status(HttpStatus.LOCKED).body(new StatusCode("1999"));
        }
    }
    
    /**
     * The body is a bare string rather than ModelErrors, unlike the other handlers.
     */
    @ExceptionHandler(value = { ModuleNotActivatedException.class })
    public ResponseEntity<?> handleModuleNotActivatedException(Exception ex, WebRequest request) {
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body("Module not activated");
    }

}
