/*
 * Pairs a command processor with the request and response classes read from its
 * ExchangeCommandProcessor type arguments, so callers can pick how to read the request file and
 * write the response without doing their own reflection. A Void argument is stored as null,
 * marking a command that has no request body or no response body.
 */
package rs.rensania.sdcagent.exchange;

import org.springframework.aop.support.AopUtils;
import org.springframework.core.ResolvableType;

/**
 * A command processor with its resolved request and response types (null for Void).
 */
public class ExchangeCommandContext {

    private final ExchangeCommandProcessor<?, ?> processor;
    private final Class<?> requestType;
    private final Class<?> responseType;

    private ExchangeCommandContext(ExchangeCommandProcessor<?, ?> processor, Class<?> requestType, Class<?> responseType) {
        this.processor = processor;
        this.requestType = requestType;
        this.responseType = responseType;
    }

    public static ExchangeCommandContext of(ExchangeCommandProcessor<?, ?> processor) {
        // AopUtils.getTargetClass looks past a Spring proxy so the generics come from the real
        // class; for example, Attention resolves to Void (stored as null) and String.
        ResolvableType type = ResolvableType.forClass(AopUtils.getTargetClass(processor)).as(ExchangeCommandProcessor.class);
        return new ExchangeCommandContext(processor, typeOf(type.resolveGeneric(0)), typeOf(type.resolveGeneric(1)));
    }

    private static Class<?> typeOf(Class<?> type) {
        return Void.class.equals(type) ? null : type;
    }

    @SuppressWarnings("unchecked")
    public <Q, R> ExchangeCommandProcessor<Q, R> getProcessor() {
        return (ExchangeCommandProcessor<Q, R>) processor;
    }

    public Class<?> getRequestType() {
        return requestType;
    }

    public Class<?> getResponseType() {
        return responseType;
    }
}
