/*
 * Starts an audit through auditService every 20 minutes after a 10-minute delay, when audit is not
 * disabled in config and security is initialized. A run with no internet or an expired token ends
 * without starting an audit. The task name is "POARequest".
 */
package rs.rensania.opensdc.task.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.config.Configurable;
import rs.rensania.opensdc.model.audit.AuditParams;
import rs.rensania.opensdc.service.AuditService;
import rs.rensania.opensdc.service.SecurityService;
import rs.rensania.opensdc.service.StatusService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class StartAuditTask implements ScheduledTask, Configurable<AuditParams>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(StartAuditTask.class);

	private SecurityService securityService;
	private AuditService auditService;

	/**
	 * Set through configure and read by isReady, so configure must run before the first readiness
	 * check.
	 */
	private AuditParams config;

	public StartAuditTask(SecurityService securityService, AuditService auditService)
	{
		this.securityService = securityService;
		this.auditService = auditService;
	}

	@Override
	public String getTaskName() {
		return "POARequest";
	}

	@Override
	public int getDelaySeconds() {
		return 10 * 60;
	}

	@Override
	public int getPeriodSeconds() {
		return 20 * 60;
	}

	@Override
	public boolean isReady() throws Exception {
		return !config.isAuditDisabled() && securityService.isInitialized();
	}

	@Override
	public void execute() throws Exception
	{
		LOGGER.debug("Starting Audit Cycle");

		// Returns without logging; the next period tries again.
		if (!StatusService.isInternetAvailable()) // if internet is not available
			return;

		if (securityService.isTokenExpired())
		{
			LOGGER.debug("Failed to complete task because the security token has expired");
			return; // report nothing for now, will be notified by SubmitPendingAuditPackagesTask
		}

		// Reached only with internet available and a valid token.
		auditService.startAudit();
	}

	@Override
	public void configure(AuditParams config) {
		this.config = config;
	}
}
