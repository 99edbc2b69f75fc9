/*
 * Warns about an upcoming license expiry on exact days before it. Every three hours, when a card
 * is present and the environment is not a test one, it reads the expiry date. If today is 7, 5, 2,
 * 1 or 0 days before that date, it publishes a warning carrying the day count as an argument.
 * Because the match is by calendar day, every run on a matching day publishes again.
 */
package rs.rensania.opensdc.task.impl;

import java.time.LocalDate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.SDCActivationService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class CheckLTask implements ScheduledTask {
	
	/**
	 * An optional property override; it is null when the property is absent, and then the card
	 * certificate decides.
	 */
	@Value("${test-environment:#{null}}")
	private Boolean isTestEnvironment;
	
	private SDCActivationService activationService;
	
	private CardService cardService;
	
	private ApplicationEventPublisher eventPublisher;
	
	@Autowired
	public CheckLTask(SDCActivationService activationService, CardService cardService, ApplicationEventPublisher eventPublisher) {
		this.activationService = activationService;
		this.cardService = cardService;
		this.eventPublisher = eventPublisher;
	}


	@Override
	public String getTaskName() {
		return "CheckL";
	}
	
	@Override
	public int getDelaySeconds() {
		return 44;
	}
	
	@Override
	public int getPeriodSeconds() {
		return 60 * 60 * 3;
	}

	@Override
	public boolean isReady() throws Exception {
		return !isTestEnvironment();
	}
	
	@Override
	public boolean isSilent() {
		return true;
	}
	
	@Override
	public void execute() throws Exception {
		LocalDate expDate = activationService.getExpDate();
		if (expDate == null) {
			return;
		}
		int daysBeforeLicenseUpdate = isTimeToNotifyLicenseUpdate(expDate, 7, 5, 2, 1, 0);
		if (daysBeforeLicenseUpdate != -1) {
			eventPublisher.publishEvent(Notification.warning("warning.license-expires-soon", this).withArgs(daysBeforeLicenseUpdate));
		}
	}

	private boolean isTestEnvironment() {
		// With no card present the environment counts as test, so the task stays idle.
		if (!cardService.isCardPresent())
		    return true;
		if (isTestEnvironment != null)
			return isTestEnvironment; 
		try {
			// A certificate read failure also counts as test, so no warning is sent.
			return !cardService.getCertificateInfo().isProduction();
		} catch (CardServiceException e) {
			return true;
		}
	}
	
	/**
	 * Returns the first listed offset whose day equals today, or -1 if none does. Example: expiry
	 * on the 20th and today the 15th; offset 7 gives the 13th, offset 5 gives the 15th, so it
	 * returns 5.
	 */
	private int isTimeToNotifyLicenseUpdate(LocalDate expDate, int... daysBeforeExpiration) {
		int notify = -1;
		LocalDate today = LocalDate.now();
		for (int i = 0; i < daysBeforeExpiration.length && notify == -1; ++i) {
			if (expDate.minusDays(daysBeforeExpiration[i]).equals(today)) {
				notify = daysBeforeExpiration[i];
			}
		}
		return notify;
	}

}
