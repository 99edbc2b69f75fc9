/*
 * Spring application event telling listeners whether a secure token was granted or is missing; the
 * state is fixed at construction.
 */
package rs.rensania.opensdc.event;

import org.springframework.context.ApplicationEvent;

public class SecureTokenEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1378452690316457803L;

	public enum State {
		Granted, Missing
	}

	private State state;

	public SecureTokenEvent(Object source, State state) {
		super(source);
		this.state = state;
	}

	public State getState() {
		return state;
	}

}
