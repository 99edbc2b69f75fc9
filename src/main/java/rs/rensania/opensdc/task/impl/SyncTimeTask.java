/*
 * Every 30 seconds, once config is initialized, syncs the clock against the configured NTP url.
 * This happens while clockService has no computed time or reports that a resync is needed. It is
 * silent, returns false from preCheckTime, and logs sync failures instead of throwing.
 */
package rs.rensania.opensdc.task.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class SyncTimeTask implements ScheduledTask
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SyncTimeTask.class);
	public static final String NAME = "SyncTime";

	private ClockService clockService;
	private ConfigService configService;

	@Autowired
	public SyncTimeTask(ClockService clockService, ConfigService configService)
	{
		this.clockService = clockService;
		this.configService = configService;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public int getDelaySeconds() {
		return 30;
	}

	@Override
	public int getPeriodSeconds() {
		return 30;
	}

	@Override
	public boolean isReady() throws Exception {
		// Example: time computed and no sync required gives false, so the run is skipped. Time not
		// yet computed gives true as soon as config is initialized.
		return (!clockService.isComputed() || clockService.isSyncRequired()) && configService.isInitialized();
	}

	@Override
	public boolean isSilent() {
		return true;
	}

	@Override
	public boolean preCheckTime() {
		return false;
	}

	@Override
	public void execute() throws Exception
	{
		try
		{
			// Any exception from the sync is logged as a warning, so execute does not throw
			// because of it.
			clockService.syncTime(configService.getNtpUrl());
		}
		catch (Exception e)
		{
			LOGGER.warn("Time synchronization error", e);
		}
	}
}
