/*
 * Spring application event announcing that the program became configured or unconfigured; the type
 * is set once at construction and read through getType.
 */
package rs.rensania.opensdc.event;

import org.springframework.context.ApplicationEvent;

public class ConfigurationEvent extends ApplicationEvent {

	private static final long serialVersionUID = 6203871654983092375L;

	public enum EventType {
		Configured, Unconfigured
	}

	private EventType type;

	public ConfigurationEvent(Object source, EventType type) {
		super(source);
		this.type = type;
	}

	public EventType getType() {
		return type;
	}

}
