/*
 * Registers twelve Spring beans, each its own ThreadPoolTaskScheduler that runs one job at a fixed
 * rate after a startup delay. The jobs request and submit audit packages, sync the clock, report
 * online and card status to the tax core and remote service, and send command results. They also
 * warn when an audit is required, disk space is low or the expiry date from the remote service is
 * near, and purge response files from earlier days. Most jobs first check that the security,
 * config or card service is ready and quietly skip the run if not. The only mutable state shared
 * across runs is lastAuditStartedAt.
 */
package rs.rensania.opensdc.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.StreamUtils;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.exception.AuditServiceException;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.ClockServiceException;
import rs.rensania.opensdc.exception.ConfigurationServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.exception.TaxCoreServiceException;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.status.OnlineStatus;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.AuditService;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.CommandExecutorService;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.service.RemoteService;
import rs.rensania.opensdc.service.SecurityService;
import rs.rensania.opensdc.service.StatusService;
import rs.rensania.opensdc.service.TaxCoreService;

/**
 * TaskScheduler defines periodically executed tasks like synchronizing time,
 * reporting online status and anything else that can be done in repeated manner
 */
@Configuration
public class TaskScheduler {
	private static final Logger LOGGER = LoggerFactory.getLogger(TaskScheduler.class);
	private TaxCoreService taxCoreService;
	private CommandExecutorService commandExecutorService;
	private PersistenceService persistence;
	private SecurityService securityService;
	private ClockService clockService;
	private ConfigService configService;
	private AuditService auditService;
	private StatusService statusService;
	private CardService cardService;
	private RemoteService remoteService;
	private ApplicationEventPublisher eventPublisher;
	
	/**
	 * Null when the test-environment property is absent; isTestEnvironment() then falls back to
	 * the card certificate.
	 */
	@Value("${test-environment:#{null}}") private Boolean isTestEnvironment;
	
	/**
	 * Time of last proof of audit triggering
	 */
	private LocalDateTime lastAuditStartedAt;
	
	@Autowired
	public TaskScheduler(TaxCoreService taxCoreService, CommandExecutorService commandExecutorService, PersistenceService persistence,
						 SecurityService securityService, ClockService clockService, ConfigService configService,
						 AuditService auditService, StatusService statusService, CardService cardService,
						 RemoteService remoteService, ApplicationEventPublisher eventPublisher) {
		this.commandExecutorService = commandExecutorService;
		this.taxCoreService = taxCoreService;
		this.persistence = persistence;
		this.securityService = securityService;
		this.clockService = clockService;
		this.configService = configService;
		this.auditService = auditService;
		this.statusService = statusService;
		this.cardService = cardService;
		this.remoteService = remoteService;
		this.eventPublisher = eventPublisher;
	}

	/**
	 * Requests a proof of audit every 20 minutes, starting 10 minutes after startup.
	 */
	@Bean
	public ThreadPoolTaskScheduler proofOfAuditTask() {
		return createTaskScheduler("ProofOfAudit", 600, 1200, () -> startAudit());
	}

	@Bean
	public ThreadPoolTaskScheduler pendingAuditsTask() {
		return createTaskScheduler("PendingAudits", 113, 187, () -> sendPendingAuditPackages());
	}

	@Bean
	public ThreadPoolTaskScheduler syncTimeTask() {
		return createTaskScheduler("SyncTime", 30, 30, () -> syncTime());
	}

	@Bean
	public ThreadPoolTaskScheduler notifyOnlineTask() {
		return createTaskScheduler("NotifyOnline", 10, 60, () -> notifyOnlineStatus());
	}

	@Bean
	public ThreadPoolTaskScheduler notifyStatusTask() {
		return createTaskScheduler("NotifyStatus", 288, 288, () -> notifyStatus());
	}
	
	@Bean
	public ThreadPoolTaskScheduler notifyCommandsTask() {
		return createTaskScheduler("NotifyCommands", 125, 125, () -> sendCommandNotifications());
	}
	
	@Bean
	public ThreadPoolTaskScheduler resubmitAuditPackagesTask() {
		return createTaskScheduler("Resubmit", 60, 60, () -> resubmitAuditPackage());
	}
	
	@Bean
	public ThreadPoolTaskScheduler checkAmountStatusTask() {
		return createTaskScheduler("CheckAmount", 20, 313, () -> checkAmountStatus());
	}
	
	@Bean
	public ThreadPoolTaskScheduler checkFreeSpaceTask() {
		return createTaskScheduler("CheckFreeSpace", 35, 600, () -> checkFreeSpace());
	}
	
	@Bean 
	public ThreadPoolTaskScheduler submitErrorsTask() {
		return createTaskScheduler("SubmitErrors", 30, 2000, () -> remoteService.submitErrors());
	}
	
	/**
	 * Runs checkL every three hours (10800 s), starting 44 s after startup.
	 */
	@Bean
	public ThreadPoolTaskScheduler checkLTask() {
		return createTaskScheduler("CheckL", 44, 60 * 60 * 3, () -> checkL());
	}

	@Bean
	public ThreadPoolTaskScheduler purgeOldResponsesTask() {
		return createTaskScheduler("ResponsePurge", 53, 8000, () -> purgeOldResponses());
	}

	/**
	 * Each bean gets a separate scheduler, so jobs never block one another. With the default
	 * single-thread pool, a slow run of one job delays its next run instead of overlapping it.
	 * Example: NotifyOnline runs first 10 s after startup, then every 60 s.
	 */
	private ThreadPoolTaskScheduler createTaskScheduler(String prefix, int delaySeconds, int periodSeconds, Runnable run) {
		ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
		threadPoolTaskScheduler.setThreadNamePrefix(prefix);
		threadPoolTaskScheduler.initialize();
		threadPoolTaskScheduler.setDaemon(true);
		// The first run happens at now plus the delay, and later runs follow at a fixed rate of
		// periodSeconds.
		threadPoolTaskScheduler.scheduleAtFixedRate(run, Instant.now().plusSeconds(delaySeconds), Duration.ofSeconds(periodSeconds));
		return threadPoolTaskScheduler;
	}

	/**
	 * Submits queued audit packages only when some exist and the internet is reachable. If the
	 * count is positive but the internet is down, it publishes warning 0220 instead.
	 */
	private void sendPendingAuditPackages() {
		if (!securityService.isInitialized()) {
			return;
		}
		try {
			// A failed count lookup is caught below and skips this run.
			if (auditService.getPendingPackagesCount() <= 0) {
				return;
			}
            LOGGER.debug("Trying to submit pending Audit Packages");
			if (StatusService.isInternetAvailable()) {
                auditService.submitPendingAuditPackages();
            }
			else {
				eventPublisher.publishEvent(Notification.warning("0220", this));
			}
		} catch (AuditServiceException e) {
			LOGGER.error("Couldn't get pending Audit Packages count", e);
		}
	}

	/**
	 * Starts an audit cycle at most once per 5 minutes, even if the 20-minute scheduler or another
	 * caller triggers it sooner.
	 */
	private void startAudit() {
		if (!securityService.isInitialized()) {
			return;
		}
		try {
			if (lastAuditStartedAt == null ||
					lastAuditStartedAt.plusMinutes(5).isBefore(LocalDateTime.now())) {
				// The timestamp is set before the internet check, so an offline attempt still
				// blocks retries. Example: an attempt at 10:00 without internet means no new
				// attempt before 10:05.
				lastAuditStartedAt = LocalDateTime.now();
				LOGGER.debug("Starting Audit Cycle");
				if (StatusService.isInternetAvailable()) {
					auditService.startAudit();
				}
			}
		} catch (AuditServiceException e) {
			LOGGER.error("Couldn't request Proof of Audit", e);
		}
	}

	/**
	 * Sync is attempted against the configured NTP address on every 30 s run until clockService
	 * reports itself computed.
	 */
	private void syncTime() {
		if (clockService.isComputed()) {
			return;
		}
		if (!configService.isInitialized()) {
			return;
		}
		try {
			clockService.syncTime(configService.getNtpUrl());
		} catch (ClockServiceException | ConfigurationServiceException e) {
			LOGGER.warn("Time synchronization failed", e);
		}
	}

	/**
	 * Reports the online state to the tax core and runs any commands it sends back. Failures
	 * caused by lost internet connectivity are not logged, since they are expected while offline.
	 */
	private void notifyOnlineStatus() {
		if (!securityService.isInitialized()) {
			return;
		}
		try {
			List<Command> commands = taxCoreService.notifyOnlineStatus(true);
			if (commands.size() > 0) {
				LOGGER.debug("Commands received");
				commandExecutorService.executeCommands(commands, true);
			}
		} catch (TaxCoreServiceException e) {
			if (!e.isInternetConnectionProblem()) {
				LOGGER.error("Couldn't send online status", e);
			}
		}
	}

	/**
	 * Runs without the security check, so the status is reported even before initialization and
	 * even with no card inserted.
	 */
	private void notifyStatus() {
		if(cardService.isCardPresent()) {
			remoteService.notifyOnlineStatus(true, null);
		} else {
			remoteService.notifyOnlineStatus(false, OnlineStatus.Message.INFO_CARD_NOT_PRESENT);
		}
	}

	/**
	 * Public, unlike the other jobs, but it also returns early until security is initialized.
	 */
	public void sendCommandNotifications() {
        if (!securityService.isInitialized()) {
            return;
        }
        commandExecutorService.submitExecutionResults();
    }
    
    /**
     * Rebuilds audit packages from JSON files in the audit directory's resubmit folder, then
     * submits all pending packages once.
     */
    private void resubmitAuditPackage() {
        if (!securityService.isInitialized()) {
            return;
        }
        try {
            File auditDir = persistence.getDirectory(Directory.AUDIT);
            File resubmitDir = new File(auditDir.getPath() + File.separator + "resubmit");
            if (! resubmitDir.exists() || !resubmitDir.isDirectory()) {
                return;
            }
            // Each file is handled on its own: a read, crypto or card error is logged and the loop
            // moves on to the next file.
            Arrays.asList(resubmitDir.listFiles())
                .forEach(file -> {
                    try (FileInputStream in = new FileInputStream(file)) {
                        String auditDataJson = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
                        // The package name is the file name with ".json" removed, e.g. "abc.json"
                        // becomes "abc".
                        auditService.createAuditPackage(auditDataJson, file.getName().replace(".json", ""));
                        try {
                            File dest = persistence.getFile(Location.of(Directory.AUDIT_DATA, file.getName()));
                            // If a file with the same name already exists in AUDIT_DATA, the
                            // source is left in the resubmit folder and is processed again on the
                            // next run.
                            if (! dest.exists()) {
                                LOGGER.debug("Moving completed AuditData file [{} -> {}]",
                                            file.getPath(), dest.getPath());
                                Files.move(file.toPath(), dest.toPath());
                            }
                        } catch (PersistenceException | IOException e) {
                            LOGGER.error("Failed to move AuditData file", e);
                        }
                    } catch (IOException | InvalidKeyException | InvalidAlgorithmParameterException 
                                | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException 
                                | BadPaddingException | CardServiceException e) {
                        LOGGER.error("Error while trying to resubmit package", e);
                    }
                });
            //finally submit once again
            auditService.submitPendingAuditPackages();
        } catch (PersistenceException e) {
            LOGGER.error("Error while accessing audit directory", e);
        }
    }

	/**
	 * Warns that an audit is required only when a card is present, no security request is running
	 * and there are pending packages.
	 */
	private void checkAmountStatus() {
		if (!cardService.isCardPresent()) {
			return;
		}
		//skip while a security request
		//is still in progress
		if (securityService.isRequestInProgres()) {
			return;
		}
		//no need to check amount
		//if there are no pending packages
		try {
		    if (auditService.getPendingPackagesCount() == 0) {
			    return;
		    }
		}
		catch (AuditServiceException e) {
			// If the count cannot be read, the check still goes ahead rather than being skipped.
			LOGGER.error("Failed to get pending packages count", e);
		}
		LOGGER.debug("Checking Amount Status");
		try {
			Boolean auditRequired = statusService.isAuditRequiered();
			// Boolean.TRUE.equals treats a null result as false.
			if (Boolean.TRUE.equals(auditRequired)) {
				eventPublisher.publishEvent(Notification.warning("1400", this));
			}
		}
		catch (CardServiceException e) {
			LOGGER.warn("Error in scheduled status check", e);
		}
	}

	private void checkFreeSpace() {
		if (statusService.littleFreeSpaceLeftOnDisk()) {
			eventPublisher.publishEvent(Notification.warning("1100", this));
		}
	}

	/**
	 * Publishes a license-expiry warning when the expiry date from the remote service is exactly
	 * 7, 5, 2, 1 or 0 days away. Test environments and a missing date are skipped.
	 */
	private void checkL() {
		if (isTestEnvironment()) {
			return;
		}
		LocalDate expDate = remoteService.getExpDate();
		if (expDate == null) {
			return;
		}
		int daysBeforeLicenseUpdate = isTimeToNotifyLicenseUpdate(
				expDate, 7, 5, 2, 1, 0);
		if (daysBeforeLicenseUpdate != -1) {
			eventPublisher.publishEvent(
					Notification.warning("warning.license-expires-soon", this)
							.withArgs(daysBeforeLicenseUpdate));
		}
	}

	/**
	 * The checks run in order: with no card it is a test environment; otherwise an explicit
	 * property wins; otherwise it is a test environment unless the card certificate is a
	 * production one.
	 */
	private boolean isTestEnvironment() {
		if (!cardService.isCardPresent()) {
			return true;
		}
		if (isTestEnvironment != null) {
			return isTestEnvironment;
		}
		try {
			return !cardService.getCertificateInfo().isProduction();
		}
		catch (CardServiceException e) {
			//treated as test environment when certificate info is unavailable
			return true;
		}
	}

	/**
	 * Returns the first offset whose day before expDate is today, or -1 if there is none. Example:
	 * expDate today+5 with offsets 7,5,2,1,0 gives 5, while today+3 gives -1. Offsets are compared
	 * to the calendar date only, so each value is reported on one day.
	 */
	private int isTimeToNotifyLicenseUpdate(LocalDate expDate,
			int ...daysBeforeExpiration) {
		int notify = -1;
		LocalDate today = LocalDate.now();
		for (int i = 0; i < daysBeforeExpiration.length; i++) {
			// Stops once a match is found, so only the first matching offset counts if the list
			// has duplicates.
			if (notify != -1) {
				break;
			}
			if (expDate.minusDays(daysBeforeExpiration[i]).equals(today)) {
				notify = daysBeforeExpiration[i];
			}
		}
		return notify;
	}

	/**
	 * Deletes every response file last modified on an earlier calendar date than today, and only
	 * while a card is present.
	 */
	private void purgeOldResponses() {
		if (!cardService.isCardPresent()) {
			return;
		}
		try {
			File responseDir = persistence.getDirectory(Directory.INVOICE_POS_RESPONSE);
			File[] purgeCandidates = responseDir.listFiles();
			if (purgeCandidates.length <= 0) {
				return;
			}
			LOGGER.debug("Purging old responses");
			
			Arrays.asList(purgeCandidates)
				.stream()
				.filter(file -> {
					Instant instant = Instant.ofEpochMilli(file.lastModified());
					// The modification time is read in ClockService.ZONE_ID, so a file from
					// yesterday evening counts as old even if less than 24 hours have passed.
					LocalDateTime time = LocalDateTime.ofInstant(instant, ClockService.ZONE_ID);
					return (time.toLocalDate().compareTo(LocalDate.now()) < 0);
				})
				.forEach(file -> {
					try {
						// Removal goes through the persistence service by location, not
						// File.delete. A failure on one file is logged and the others are still
						// processed.
						persistence.remove(Location.of(Directory.INVOICE_POS_RESPONSE, file.getName()));
					} catch (PersistenceException e) {
						LOGGER.warn("Failed to purge response file " + file.getAbsolutePath(), e);
					}
				});
		}
		catch (PersistenceException e) {
			LOGGER.warn("Failed to access response directory for purging", e);
		}
	}
}
