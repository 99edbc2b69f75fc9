/*
 * Spring application event reporting the clock as synchronized or out of sync; the status is set
 * once by the publisher and read through getStatus.
 */
package rs.rensania.opensdc.event;

import org.springframework.context.ApplicationEvent;

public class ClockEvent extends ApplicationEvent {

	private static final long serialVersionUID = -2291467061342787425L;

	public enum Status {
		Synchronized, OutOfSync
	}

	private Status status;

	public ClockEvent(Object source, Status status) {
		super(source);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

}
