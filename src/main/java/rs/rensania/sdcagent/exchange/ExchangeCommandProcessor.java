package rs.rensania.sdcagent.exchange;

import java.io.File;

import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Processes one exchange directory command: Q is the request read from the file, R the response of the SDC.
 */
public interface ExchangeCommandProcessor<Q, R> {

    RequestParams processRequest(Q request, FileNameParams params);

    /**
     * Post-processes the response; the returned object is written to the response file (nothing when null).
     */
    default R processResponse(Q request, R response, FileNameParams params, File fromSdc) {
        return response;
    }

    /**
     * Reads the request in place of JSON/XML; null means the default mapping.
     */
    default ExchangeCommandDeserializer<Q> getDeserializer() {
        return null;
    }

    default String getRequestName() {
        return getCommand().requestName();
    }

    default String getResponseName() {
        return getCommand().responseName();
    }

    private ExchangeCommand getCommand() {
        return AnnotationUtils.findAnnotation(AopUtils.getTargetClass(this), ExchangeCommand.class);
    }
}
