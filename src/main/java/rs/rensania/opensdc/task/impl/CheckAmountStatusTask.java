/*
 * Publishes a warning notification under key "1400" when the status service reports that an audit
 * is required. The task reports a 20-second delay and a 900-second period. It is ready only when a
 * card is present, no security request is in progress and at least one audit package is pending.
 */
package rs.rensania.opensdc.task.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.service.AuditService;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.SecurityService;
import rs.rensania.opensdc.service.StatusService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class CheckAmountStatusTask implements ScheduledTask {
	
	private CardService cardService;

	private SecurityService securityService;

	private AuditService auditService;

	private ApplicationEventPublisher eventPublisher;

	private StatusService statusService;
	
	@Autowired
	public CheckAmountStatusTask(CardService cardService, SecurityService securityService, AuditService auditService,
			StatusService statusService, ApplicationEventPublisher eventPublisher) {
		this.cardService = cardService;
		this.securityService = securityService;
		this.auditService = auditService;
		this.statusService = statusService;
		this.eventPublisher = eventPublisher;
	}


	@Override
	public String getTaskName() {
		return "CheckAmount";
	}
	
	@Override
	public int getDelaySeconds() {
		return 20;
	}
	
	@Override
	public int getPeriodSeconds() {
		// 3600 / 4 = 900 seconds, a quarter of an hour.
		return 3600 / 4;
	}

	@Override
	public boolean isReady() throws Exception {
		// The checks short-circuit in order, so the security and audit services are not queried
		// when no card is present.
		return cardService.isCardPresent() && !securityService.isRequestInProgres() && auditService.getPendingPackagesCount() != 0;
	}

	@Override
	public void execute() throws Exception {
		Boolean auditRequired = statusService.isAuditRequiered();
		// Boolean.TRUE.equals treats a null answer as "not required" instead of failing while
		// unboxing it.
		if (Boolean.TRUE.equals(auditRequired)) {
			eventPublisher.publishEvent(Notification.warning("1400", this));
		}
	}



}
