/*
 * Spring application event reporting internet access as available or unavailable; the status is
 * set once by the publisher and read through getStatus.
 */
package rs.rensania.opensdc.event;

import org.springframework.context.ApplicationEvent;

public class InternetStatusEvent extends ApplicationEvent {

	private static final long serialVersionUID = 4017369811234521093L;

	public enum Status {
		Available, Unavailable
	}

	private Status status;

	public InternetStatusEvent(Object source, Status status) {
		super(source);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

}
