/*
 * Sends the device status to the remote service every 288 seconds. It reports online when a card
 * is present, and otherwise reports not online with a card-not-present message.
 */
package rs.rensania.opensdc.task.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.status.OnlineStatus;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.RemoteService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class NotifyStatusTask implements ScheduledTask {

	private RemoteService remoteService;
	private CardService cardService;
	
	@Autowired
	public NotifyStatusTask(RemoteService remoteService, CardService cardService) {
		this.remoteService = remoteService;
		this.cardService = cardService;
	}
	
	@Override
	public String getTaskName() {
		return "SubmitStatus";
	}

	@Override
	public int getDelaySeconds() {
		return 288;
	}

	@Override
	public int getPeriodSeconds() {
		return 288;
	}

	@Override
	public boolean isReady() throws Exception {
		// Always ready; the card check happens when the task runs.
		return true;
	}

	@Override
	public void execute() throws Exception {
		if (cardService.isCardPresent()) {
			// A null message goes with the good status, because no reason is needed.
			remoteService.submitStatus(true, null);
		} else {
			remoteService.submitStatus(false, OnlineStatus.Message.INFO_CARD_NOT_PRESENT);
		}
	}

}
