/*
 * Sends stored command results to the server through the command executor, every 125 seconds. The
 * task runs only when persistence and security are initialized and the commands folder holds at
 * least one stored result.
 */
package rs.rensania.opensdc.task.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.command.internal.CommandExecutionResult;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.service.CommandExecutorService;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.service.SecurityService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class NotifyCommandsTask implements ScheduledTask {

	private SecurityService securityService;
	private CommandExecutorService commandExecutorService;
	private PersistenceService persistence;
	
	@Autowired
	public NotifyCommandsTask(SecurityService securityService, CommandExecutorService commandExecutorService, PersistenceService persistence) {
		this.securityService = securityService;
		this.commandExecutorService = commandExecutorService;
		this.persistence = persistence;
	}
	
	@Override
	public String getTaskName() {
		return "NotifyCommands";
	}

	@Override
	public int getDelaySeconds() {
		return 125;
	}

	@Override
	public int getPeriodSeconds() {
		return 125;
	}

	@Override
	public boolean isReady() throws Exception {
		// All stored results are loaded only to check that there is at least one, so this check
		// costs more as the folder grows.
		return persistence.isInitialized() && securityService.isInitialized()
				&& persistence.retriveAll(Directory.COMMANDS, CommandExecutionResult.class).size() > 0;
	}

	@Override
	public void execute() throws Exception {
		// The executor reads and sends the stored results itself; this task only triggers it.
		commandExecutorService.submitExecutionResults();		
	}

}
