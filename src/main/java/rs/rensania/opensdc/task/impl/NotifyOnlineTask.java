/*
 * After one minute, and then every three minutes once security is initialized, reports online
 * status and runs any commands returned. Then, while config is not initialized, it fetches the
 * initialization commands and runs them. For both calls, a TaxCoreServiceException caused by lost
 * connectivity is swallowed without logging, and other ones are logged. Any other exception leaves
 * execute.
 */
package rs.rensania.opensdc.task.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.TaxCoreServiceException;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.service.CommandExecutorService;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.SecurityService;
import rs.rensania.opensdc.service.TaxCoreService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class NotifyOnlineTask implements ScheduledTask
{
	private static final Logger LOGGER = LoggerFactory.getLogger(NotifyOnlineTask.class);

	private TaxCoreService taxCoreService;
	private SecurityService securityService;
	private ConfigService configService;
	private CommandExecutorService commandExecutorService;

	@Autowired
	public NotifyOnlineTask(TaxCoreService taxCoreService, SecurityService securityService, ConfigService configService, CommandExecutorService commandExecutorService) {
		this.taxCoreService = taxCoreService;
		this.securityService = securityService;
		this.configService = configService;
		this.commandExecutorService = commandExecutorService;
	}

	@Override
	public String getTaskName() {
		return "NotifyOnline";
	}

	@Override
	public int getDelaySeconds() {
		return 60;
	}

	@Override
	public int getPeriodSeconds() {
		return 180;
	}

	@Override
	public boolean isReady() throws Exception
	{
		return securityService.isInitialized();
	}

	@Override
	public void execute() throws Exception {
		try
		{
			// A failure here is caught, so the initialization step below still runs.
			List<Command> commands = taxCoreService.notifyOnlineStatus(true);
			// An empty list skips the command executor entirely.
			if (commands.size() > 0)
			{
				LOGGER.debug("Commands received");
				commandExecutorService.executeCommands(commands, true);
			}

		}
		catch (TaxCoreServiceException e)
		{
			if (!e.isInternetConnectionProblem())
				LOGGER.error("Couldn't send online status", e);
		}

		// Checked on every run, so the initialization commands are fetched again each period until
		// configService reports initialized.
		if (!configService.isInitialized())
		{
			try
			{
				List<Command> commands = taxCoreService.getInitializationCommands();
				commandExecutorService.executeCommands(commands, false);
			}
			catch (TaxCoreServiceException e)
			{
				// Only a TaxCoreServiceException is caught here; an exception of another type
				// thrown by executeCommands leaves execute.
				if (!e.isInternetConnectionProblem())
					LOGGER.warn("Couldn't get the initialization commands from the TaxCore API, trying with the local resources", e);
			}
		}
	}
}
