/*
 * Checks hourly whether a pending forced update can be applied, and starts its download only when
 * the application looks idle. isReady lets a run proceed only when the update config file exists
 * and uptime exceeds 24 hours. execute then parses that file into an UpdateConfig and requires
 * force to equal "true". It then consults isIdle, and skips the download if the UpdateService
 * reports an update already running. Idleness comes from the PIN state and from the time stored in
 * the last signed invoice.
 */
package rs.rensania.opensdc.task.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.command.executor.internal.UpdateCommandExecutor;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.service.StatusService;
import rs.rensania.opensdc.service.UpdateService;
import rs.rensania.opensdc.task.ScheduledTask;

/**
 * Update Idle task tries to update only when the system is not busy
 */
@Component
public class UpdateIdleTask implements ScheduledTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateIdleTask.class);

	/**
	 * An invoice newer than this blocks the update; it is logged as 240 minutes.
	 */
	private static final Duration IDLE_DURATION = Duration.ofHours(4);
	/**
	 * Uptime must exceed this, strictly, before isReady lets the task run.
	 */
	private static final Duration UPTIME_DURATION = Duration.ofHours(24);
	private PersistenceService persistence;
	private UpdateService updateService;
	private ConfigService configService;
	private StatusService statusService;
	private ClockService clockService;
	private ObjectMapper mapper;

	@Autowired
	public UpdateIdleTask(PersistenceService persistence, UpdateService updateService, ConfigService configService, StatusService statusService, ClockService clockService, ObjectMapper mapper) {
		this.persistence = persistence;
		this.updateService = updateService;
		this.configService = configService;
		this.statusService = statusService;
		this.clockService = clockService;
		this.mapper = mapper;
	}

	@Override
	public ThreadPool getThreadPool() {
		return ThreadPool.SecondaryPool;
	}

	@Override
	public String getTaskName() {
		return "UpdateIdle";
	}

	/**
	 * One hour is returned both as the delay and as the period.
	 */
	@Override
	public int getDelaySeconds() {
		return 3600;
	}

	@Override
	public int getPeriodSeconds() {
		return 3600;
	}

	@Override
	public boolean isReady() throws Exception {
		// At exactly 24 hours of uptime compareTo returns 0, so the task is still not ready.
		return (getConfigFile().exists() && statusService.getUpTime().compareTo(UPTIME_DURATION) > 0);
	}

	public File getConfigFile() {
		// The path is the UpdateService pattern filled with the application name, so isReady and
		// execute look at the same file.
		return new File(String.format(UpdateService.UPDATE_CONFIG, configService.getApplicationName()));
	}

	@Override
	public void execute() throws Exception {
		try {
			File configFile = getConfigFile();
			LOGGER.debug("Reading update config file [{}]", configFile.getAbsolutePath());
			UpdateCommandExecutor.UpdateConfig config = mapper.readValue(configFile, UpdateCommandExecutor.UpdateConfig.class);
			LOGGER.debug(config.toString());
			// Only the exact lowercase string "true" forces an update; null, "TRUE" or any other
			// value falls to the not-forced branch.
			if ("true".equals(config.getForce())) {
				LOGGER.debug("Update is forced, checking if application is in idle state");
				boolean isIdle = isIdle();
				if (isIdle) {
					LOGGER.debug("Conditions met, forcing update");
					// Checking isUpdating here keeps hourly runs from starting a second download
					// while one is still in progress.
					if (!updateService.isUpdating()) {
						updateService.downloadUpdate(new URL(config.getLink()), true);
					} else {
						LOGGER.debug("Update already in progress");
					}
				} else {
					LOGGER.debug("Conditions not met, update suspended for now");
				}
			} else {
				LOGGER.debug("Update is not forced");
			}
		} catch (MalformedURLException e) {
			LOGGER.warn("Invalid update link",e);
		} catch (Throwable e) {
			LOGGER.warn("Failed to read update config file",e);
		}
	}

	private boolean isIdle() {
		// A PIN that is still required counts as idle.
		if (statusService.isPinRequired()) {
			LOGGER.debug("PIN code not entered");
			return true;
		}
		LOGGER.debug("PIN code entered, checking time since last invoice was created");
		try {
			if (persistence.exists("last.json")) {
				InvoiceResponse last = persistence.retrieve("last.json", InvoiceResponse.class);
				// Idle when the last invoice time plus four hours is before now: a last invoice at
				// 10:00 and now 14:30 gives 14:00 before 14:30, so idle. At exactly 14:00
				// compareTo is 0, so not idle.
				if (last.getSdcDateTime().plus(IDLE_DURATION).compareTo(clockService.getCurrentTime()) < 0) {
					LOGGER.debug("Last invoice was created more than {} minutes ago", IDLE_DURATION.toMinutes());
					return true;
				} else {
					LOGGER.debug("Last invoice was created recently");
					return false;
				}
			} else {
				LOGGER.debug("Last invoice doesn't exist");
				return true;
			}
		} catch (Throwable e) {
			LOGGER.warn("Failed to read last signed invoice time",e);
			return false;
		}
	}

}
