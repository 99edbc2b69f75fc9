/*
 * Submits queued audit packages every 187 seconds after a 113-second delay. It runs only while
 * security and persistence are initialized and at least one package is pending. With no internet
 * or an expired token it skips the submission, counts the miss, and publishes a warning at fixed
 * multiples of each count.
 */
package rs.rensania.opensdc.task.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.service.AuditService;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.service.SecurityService;
import rs.rensania.opensdc.service.StatusService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class SubmitPendingAuditPackagesTask implements ScheduledTask
{
	public static final String NAME = "SubmitPending";

	private static final Logger LOGGER = LoggerFactory.getLogger(SubmitPendingAuditPackagesTask.class);

	private SecurityService securityService;
	private AuditService auditService;
	private ApplicationEventPublisher eventPublisher;
	private PersistenceService persistence;

	/**
	 * Both counters live on the task instance and are never reset. They count all misses since
	 * startup, not consecutive ones.
	 */
	private int internetUnavailableCounter;
	private int tokenExpiredCounter;

	@Autowired
	public SubmitPendingAuditPackagesTask(SecurityService securityService, AuditService auditService, PersistenceService persistence, ApplicationEventPublisher eventPublisher)
	{
		this.securityService = securityService;
		this.auditService = auditService;
		this.eventPublisher = eventPublisher;
		this.persistence = persistence;
	}

	@Override
	public String getTaskName()
	{
		return NAME;
	}

	@Override
	public int getDelaySeconds() {
		return 113;
	}

	@Override
	public int getPeriodSeconds() {
		return 187;
	}

	@Override
	public boolean isReady() throws Exception {
		return securityService.isInitialized() && persistence.isInitialized() && auditService.getPendingPackagesCount() > 0;
	}

	@Override
	public void execute() throws Exception
	{
		LOGGER.debug("Trying to submit pending Audit Packages");

		if (!StatusService.isInternetAvailable()) // if internet is not available
		{
			// Pre-increment then modulo, so warnings go out on hits 23, 46, 69 and so on. At the
			// 187-second period, 23 misses take 4301 seconds, about 72 minutes.
			if (++internetUnavailableCounter % 23 == 0) // notify the user at every 23th hit
				eventPublisher.publishEvent(Notification.warning("0220", this));

			return;
		}
		else if (securityService.isTokenExpired())
		{
			// The counter only rises when internet is available but the token has expired. 33
			// misses at 187 seconds take 6171 seconds, about 103 minutes, between warnings.
			tokenExpiredCounter++;
			LOGGER.debug("Failed to complete task because the security token has expired #" + tokenExpiredCounter);

			if (tokenExpiredCounter % 33 == 0) // notify the user at every 33th hit
				eventPublisher.publishEvent(Notification.warning("0230", this));

			return;
		}

		// Reached only with internet available and a valid token.
		auditService.submitPendingAuditPackages();
	}
}
