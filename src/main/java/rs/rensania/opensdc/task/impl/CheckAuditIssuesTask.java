/*
 * Scheduled check that publishes warning notifications when audit work falls behind. While
 * auditing is enabled, it warns if the card holds a nonzero amount sum and the last end-audit
 * record is over two days old. It also warns if the oldest unapproved audit package is over two
 * days old. The oldest pending package is checked against three days even when auditing is
 * disabled. Each check catches and logs its own persistence or card errors, so one failure does
 * not stop the rest, and configure must supply the AuditParams before execute runs.
 */
package rs.rensania.opensdc.task.impl;

import java.io.File;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.config.Configurable;
import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.audit.AuditParams;
import rs.rensania.opensdc.model.audit.EndAuditRecord;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.AuditService;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.task.ScheduledTask;

@Component
public class CheckAuditIssuesTask implements ScheduledTask, Configurable<AuditParams> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CheckAuditIssuesTask.class);

	private PersistenceService persistence;

	private CardService cardService;

	private ClockService clockService;

	private AuditService auditService;

	private ApplicationEventPublisher eventPublisher;

	private AuditParams config;

	@Autowired
	public CheckAuditIssuesTask(PersistenceService persistence, CardService cardService, ClockService clockService,
			AuditService auditService, ApplicationEventPublisher eventPublisher) {
		this.persistence = persistence;
		this.cardService = cardService;
		this.clockService = clockService;
		this.auditService = auditService;
		this.eventPublisher = eventPublisher;
	}

	@Override
	public String getTaskName() {
		return "CheckAuditIssues";
	}
	
	@Override
	public int getDelaySeconds() {
		// First run comes after 600 seconds (ten minutes), then every 3600 seconds (one hour).
		return 60 * 10;
	}
	
	@Override
	public int getPeriodSeconds() {
		return 60 * 60;
	}

	@Override
	public boolean isReady() throws Exception {
		// Runs only once persistence is initialized and a card is present, since the checks read
		// stored files and card data.
		return persistence.isInitialized() && cardService.isCardPresent();
	}

	@Override
	public void execute() throws Exception {
		if (!config.isAuditDisabled()) {
			LOGGER.debug("Checking last End Audit time");
			try {
				EndAuditRecord endAuditRecord = persistence.retrieve(Location.of(Directory.AUDIT, "end-audit.json"),
						EndAuditRecord.class);
				// A stale end-audit record is reported only while the card's amount sum is
				// nonzero. compareTo treats values like 0.00 and 0 as equal, where equals would
				// not.
				if (cardService.getAmountStatus().getSumAsBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
					// Example: the record is at Monday 10:00 and now is Wednesday 10:01. Now minus
					// two days is Monday 10:01, which is after the record, so the warning fires;
					// at exactly Wednesday 10:00 it would not.
					if (clockService.getCurrentTime().toLocalDateTime().minusDays(2)
							.isAfter(endAuditRecord.getTimestamp())) {
						eventPublisher.publishEvent(Notification.warning("warning.end-audit-delayed", this));
					}
				}
			} catch (PersistenceException | CardServiceException e) {
				// Persistence failures are logged without the stack trace, while card failures
				// include it.
				if (e instanceof PersistenceException) {
					LOGGER.warn("Failed to read EndAuditRecord");
				} else {
					LOGGER.warn("Failed to read AmountStatus", e);
				}
			}
			LOGGER.debug("Checking unapproved Audit Packages age");
			try {
				checkAuditPackagesOlderThen(auditService.getUnapprovedPackages(), 2, () -> {
					eventPublisher.publishEvent(Notification.warning("warning.unapproved-package-too-old", this));
				});
			} catch (PersistenceException e1) {
				LOGGER.warn("Failed to calculate oldest unapproved Audit Package time", e1);
			}
		}

		// This check sits outside the disabled-audit guard, so it runs on every execution.
		LOGGER.debug("Checking pending Audit Packages age");
		try {
			checkAuditPackagesOlderThen(auditService.getPendingPackages(), 3, () -> {
				eventPublisher.publishEvent(Notification.warning("warning.pending-package-too-old", this));
			});
		} catch (PersistenceException e) {
			LOGGER.warn("Failed to calculate oldest pending Audit Package time", e);
		}
	}

	/**
	 * Only the oldest file by last-modified time is compared, so each call runs the callback at
	 * most once, and an empty array does nothing.
	 */
	private void checkAuditPackagesOlderThen(File[] packages, int days, Runnable runnable) {
		Stream.of(packages)
				.min((f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()))
				.ifPresent(f -> {
					// The file time is converted in ClockService.ZONE_ID so it is compared on the
					// same local clock as the current time.
					LocalDateTime lastModified = LocalDateTime.ofInstant(
							Instant.ofEpochMilli(f.lastModified()), 
							ClockService.ZONE_ID);
					if (clockService.getCurrentTime().toLocalDateTime().minusDays(days)
							.isAfter(lastModified)) {
						runnable.run();
					}
				});		
	}

	@Override
	public void configure(AuditParams config) {
		this.config = config;
	}

}
