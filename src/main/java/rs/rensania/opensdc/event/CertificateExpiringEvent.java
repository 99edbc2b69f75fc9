/*
 * Spring application event reporting how many days remain on a certificate; AppStateMonitor treats
 * zero or negative as expired.
 */
package rs.rensania.opensdc.event;

import org.springframework.context.ApplicationEvent;

public class CertificateExpiringEvent extends ApplicationEvent {

	private static final long serialVersionUID = 386667797667562915L;

	private long daysLeft;
	
	public CertificateExpiringEvent(Object source, long days) {
		super(source);
		this.daysLeft = days;
	}

	public long getDaysLeft() {
		return daysLeft;
	}

}
