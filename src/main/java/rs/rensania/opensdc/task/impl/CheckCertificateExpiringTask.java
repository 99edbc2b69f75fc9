/*
 * Every three hours, if a card is present, compares the end date of the card's certificate with
 * today's date and publishes notifications as expiry nears. With 11 to 30 days left it publishes a
 * warning only. With 10 or fewer it also publishes a CertificateExpiringEvent, and at zero or
 * below an expired error replaces the warning. It is silent.
 */
package rs.rensania.opensdc.task.impl;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.CertificateExpiringEvent;
import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class CheckCertificateExpiringTask implements ScheduledTask
{
	public static final String NAME = "CheckCertificateExpiring";

	private CardService cardService;
	private ClockService clockService;
	private ApplicationEventPublisher eventPublisher;

	@Autowired
	public CheckCertificateExpiringTask(CardService cardService, ClockService clockService, ApplicationEventPublisher eventPublisher) {
		this.cardService = cardService;
		this.clockService = clockService;
		this.eventPublisher = eventPublisher;
	}

	@Override
	public String getTaskName()
	{
		return NAME;
	}

	@Override
	public int getDelaySeconds()
	{
		// 3 * 60 * 60 = 10800 seconds, or three hours, used for both the delay and the period.
		return 3 * 60 * 60;
	}

	@Override
	public int getPeriodSeconds()
	{
		return 3 * 60 * 60;
	}

	@Override
	public boolean isReady() throws Exception
	{
		return cardService.isCardPresent();
	}

	@Override
	public boolean isSilent()
	{
		return true;
	}

	@Override
	public void execute() throws Exception
	{
		Date endDate = cardService.getCertificateInfo().getEndDate();
		// The end instant becomes a calendar date in ClockService.ZONE_ID, and today comes from
		// clockService, so the difference below counts whole days.
		LocalDate localEndDate = LocalDateTime.ofInstant(endDate.toInstant(), ClockService.ZONE_ID).toLocalDate();
		LocalDate currentDate = clockService.getCurrentTime().toLocalDate();

		// Example: today 1 March, end 12 March gives 11, so only a warning with arg 11. End 11
		// March gives 10: event plus warning. End 1 March gives 0, and any past date gives a
		// negative number: event plus the expired error. More than 30 publishes nothing.
		long daysLeft = ChronoUnit.DAYS.between(currentDate, localEndDate);

		if (daysLeft <= 30) {
			if (daysLeft > 10)
			{
				eventPublisher.publishEvent(Notification.warning("info.certificate-expiring", this).withArgs(daysLeft));
			}
			else
			{
				eventPublisher.publishEvent(new CertificateExpiringEvent(this, daysLeft));

				if (daysLeft > 0)
					eventPublisher.publishEvent(Notification.warning("info.certificate-expiring", this).withArgs(daysLeft));
				else {
					eventPublisher.publishEvent(Notification.error("error.certificate-expired", this));
				}
			}
		}
	}
}
