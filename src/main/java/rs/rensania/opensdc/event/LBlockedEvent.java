/*
 * Spring application event with no payload beyond its source, so listeners react to its type
 * alone.
 */
package rs.rensania.opensdc.event;

import org.springframework.context.ApplicationEvent;

public class LBlockedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 2574983111163232843L;

    public LBlockedEvent(Object source) {
        super(source);
    }

}
