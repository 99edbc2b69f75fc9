/*
 * Spring application event carrying a CardService.State value from its source to listeners. The
 * state is fixed at construction and no setter can change it.
 */
package rs.rensania.opensdc.event;

import org.springframework.context.ApplicationEvent;

import rs.rensania.opensdc.service.CardService;

public class StateChangeEvent extends ApplicationEvent {

    private static final long serialVersionUID = 8819747063725509344L;

    private CardService.State state;

    public StateChangeEvent(Object source, CardService.State state) {
        super(source);
        this.state = state;
    }

    public CardService.State getState() {
        return state;
    }

}
