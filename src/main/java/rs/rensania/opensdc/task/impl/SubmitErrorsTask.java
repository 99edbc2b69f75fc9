/*
 * Asks the remote service to submit errors every 2000 seconds, about 33 minutes, starting 30
 * seconds after start-up. The task is always ready, and it marks itself silent through the
 * ScheduledTask isSilent hook.
 */
package rs.rensania.opensdc.task.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.service.RemoteService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class SubmitErrorsTask implements ScheduledTask {

	private RemoteService remoteService;
	
	@Autowired
	public SubmitErrorsTask(RemoteService remoteService) {
		this.remoteService = remoteService;
	}
	
	@Override
	public String getTaskName() {
		return "SubmitErrors";
	}

	@Override
	public int getDelaySeconds() {
		return 30;
	}

	@Override
	public int getPeriodSeconds() {
		return 2000;
	}

	@Override
	public boolean isReady() throws Exception {
		// Always ready; any check that is needed is left to the remote service.
		return true;
	}
	
	@Override
	public boolean isSilent() {
		// True sets the silent flag for this task; what that changes is decided by the scheduler.
		return true;
	}

	@Override
	public void execute() throws Exception {
		remoteService.submitErrors();
	}

}
