/*
 * Publishes a warning notification under key "1100" whenever the status service reports little
 * free disk space. The task is always ready, is marked silent, and reports a 35-second delay with
 * a 600-second period.
 */
package rs.rensania.opensdc.task.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.service.StatusService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class CheckFreeSpaceTask implements ScheduledTask {
	
	private StatusService statusService;
	
	private ApplicationEventPublisher eventPublisher;

	@Autowired
	public CheckFreeSpaceTask(StatusService statusService, ApplicationEventPublisher eventPublisher) {
		this.statusService = statusService;
		this.eventPublisher = eventPublisher;
	}

	@Override
	public String getTaskName() {
		return "CheckFreeSpace";
	}
	
	@Override
	public int getDelaySeconds() {
		return 35;
	}
	
	@Override
	public int getPeriodSeconds() {
		return 60 * 10;
	}

	
	@Override
	public boolean isSilent() {
		// Returns true, unlike the interface default of false.
		return true;
	}
	
	@Override
	public boolean isReady() throws Exception {
		return true;
	}
	
	@Override
	public void execute() throws Exception {
		// Nothing is published while there is enough space, so runs stay quiet until the condition
		// appears.
		if (statusService.littleFreeSpaceLeftOnDisk()) {
			eventPublisher.publishEvent(Notification.warning("1100", this));
		}
	}


}
