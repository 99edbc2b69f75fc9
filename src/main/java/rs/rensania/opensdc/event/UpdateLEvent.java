/*
 * A Spring application event that carries only its source object and no payload.
 */
package rs.rensania.opensdc.event;

import org.springframework.context.ApplicationEvent;

public class UpdateLEvent extends ApplicationEvent {
	
	private static final long serialVersionUID = -5644434331511545455L;
	
	public UpdateLEvent(Object source) {
		super(source);
	}
}
