/*
 * Spring application event telling listeners whether a card was inserted or removed; the type is
 * fixed at construction and read through getType.
 */
package rs.rensania.opensdc.event;

import org.springframework.context.ApplicationEvent;

public class CardEvent extends ApplicationEvent {

	private static final long serialVersionUID = 4719532318736421012L;

	public enum EventType {
		CardInserted, CardRemoved
	}

	private EventType type;

	public CardEvent(Object source, EventType type) {
		super(source);
		this.type = type;
	}

	public EventType getType() {
		return type;
	}

}
