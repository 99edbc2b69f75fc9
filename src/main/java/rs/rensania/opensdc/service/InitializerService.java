/*
 * Reacts to card state change events by starting up or tearing down the other services. On Locked
 * it first checks that a production certificate runs only in the "prod" environment, then
 * initializes persistence, audit and config, schedules the certificate-expiry and time-sync tasks
 * and reports a locked status. On Active it initializes the security service from the card PIN and
 * certificate serial number, syncs time, fetches initialization commands when config is not yet
 * initialized and reports online. On Inactive it reports the card missing and clears each
 * service's state while holding a semaphore permit; on bean destruction it reports offline.
 */
package rs.rensania.opensdc.service;

import java.util.List;
import java.util.concurrent.Semaphore;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.event.StateChangeEvent;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.exception.TaxCoreServiceException;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.status.OnlineStatus;
import rs.rensania.opensdc.task.SimpleTask;

@Service
public class InitializerService implements ApplicationListener<StateChangeEvent> {

	private final static Logger LOGGER = LoggerFactory.getLogger(InitializerService.class);
	
	/**
	 * Defaults to null when smartcard.pin is not set, which disables the automatic PIN
	 * verification in the Locked branch.
	 */
	@Value("${smartcard.pin:#{null}}")
	private String property_pin;
	
	/**
	 * Used only to build the URL of this application's own PIN endpoint.
	 */
	@Value("${server.port}")
	private String serverPort;

	private TaxCoreService taxCoreService;
	private CommandExecutorService commandExecutor;
	private ConfigService configService;
	private SecurityService securityService;
	private CardService cardService;
	private PersistenceService persistence;
	private AuditService auditService;
	private RemoteService remoteService;
	private SDCActivationService activationService;
	private ApplicationEventPublisher eventPublisher;
	/**
	 * The Inactive branch holds a permit from this injected semaphore for the whole clearing
	 * sequence, so other code acquiring the same instance waits while permits are exhausted.
	 */
	private Semaphore semaphore;
	private TaskExecutorService taskExecutorService;

	@Autowired
	public InitializerService(TaxCoreService taxCoreService, CommandExecutorService commandExecutor,
							  CardService cardService, SecurityService securityService, ConfigService configService,
							  PersistenceService persistence, AuditService auditService, RemoteService remoteService,
							  SDCActivationService activationService, TaskExecutorService taskExecutorService,
							  ApplicationEventPublisher eventPublisher, Semaphore semaphore) {
		this.taxCoreService = taxCoreService;
		this.commandExecutor = commandExecutor;
		this.configService = configService;
		this.cardService = cardService;
		this.securityService = securityService;
		this.persistence = persistence;
		this.auditService = auditService;
		this.remoteService = remoteService;
		this.activationService = activationService;
		this.taskExecutorService = taskExecutorService;
		this.eventPublisher = eventPublisher;
		this.semaphore = semaphore;
	}

	@Override
	public void onApplicationEvent(StateChangeEvent event) {

		// Each handled state has its own branch; any other state is ignored.
		if (event.getState() == CardService.State.Active) {
			initialize();
		} else if (event.getState() == CardService.State.Locked) {
			try {
				// A production certificate may only be used in the "prod" environment
				if (cardService.getCertificateInfo().isProduction() && !"prod".equals(configService.getEnv())) {
					// On a mismatch the handler returns before any service is initialized, so
					// persistence keeps a null root.
					eventPublisher.publishEvent(Notification.error("error.version-missmatch", this));
					LOGGER.error("Error! Current version doesn't match the environment [version = {}, production = {}]", configService.getVersion(), cardService.getCertificateInfo().isProduction());
					return;
				} else {
					// If the card cannot supply its certificate, persistence throws
					// PersistenceException, which is caught below and skips every remaining step.
					persistence.initialize();
					auditService.initialize();
					configService.refresh();
					checkCertificateExpiringDate();
					trySyncTime();
					notifyLocked();

					// For testing only: verifies the PIN from the application properties through the local API; a failure is only logged
					if (property_pin != null) {
						taskExecutorService.execute(new SimpleTask(() -> {
							try {
								LOGGER.info("Using the PIN code provided in the application.properties file (FOR TESTING PURPOSES ONLY!)");
								HttpHeaders headers = new HttpHeaders();
								headers.add("Content-Type", "application/json");
								HttpEntity<String> entity = new HttpEntity<>(property_pin, headers);
								// The PIN is sent as the raw request body with a JSON content type
								// to the local /api/v3/pin endpoint, inside a task, so the event
								// handler does not wait on the HTTP call.
								new RestTemplate().postForEntity(String.format("http://localhost:%s/api/v3/pin", serverPort), entity, String.class);
							} catch (Exception e) {
								LOGGER.error("Error during PIN code verification", e);
							}
						}, "VerifyPin"));
					}
				}
			} catch (PersistenceException | CardServiceException e) {
				LOGGER.error("Initialization error", e);
			}
		} else if (event.getState() == CardService.State.Inactive) {
			// Tracks whether a permit was obtained, so the finally block releases only a permit
			// this thread took; an interrupt while waiting leaves it false.
			boolean acquired = false;
			try {
				// Submitted before waiting on the semaphore, so the card-missing status is
				// reported even if acquisition is interrupted.
				notifyInactive();
				semaphore.acquire();
				acquired = true;
				persistence.clear();
				configService.clear();
				auditService.clear();
				securityService.clear();
				activationService.clear();
			} catch (InterruptedException e) {
				LOGGER.error("Semaphore error", e);
			} finally {
				if (acquired) {
					semaphore.release();
				}
			}
		}
	}
	
	/**
	 * Runs on the Active state; if the PIN or certificate can't be read, it returns before the
	 * time sync and the online notice.
	 */
	private void initialize() {
		LOGGER.info("Starting E-SDC initialization process");
		try {
			securityService.initService(cardService.getPin(), cardService.getCertificateInfo().getSubject().getSerialNumber());
		} catch (CardServiceException e) {
			LOGGER.error("Couldn't initialize SecurityService. Aborting initialization process.", e);
			return;
		}
		trySyncTime();
		tryInitialize();
		notifyOnline();
		LOGGER.info("E-SDC initialized and ready");
	}
	
	/**
	 * Runs only when config reports it is not initialized; connection problems are dropped
	 * silently, other TaxCore failures are logged as warnings, and in both cases initialize()
	 * still goes on to report online.
	 */
	private void tryInitialize() {
		if (!configService.isInitialized()) {
			try {
				List<Command> commands = taxCoreService.getInitializationCommands();
				commandExecutor.executeCommands(commands, false);
			} catch (TaxCoreServiceException e) {
				if (!e.isInternetConnectionProblem()) {
					LOGGER.warn("Couldn't get the initialization commands from the TaxCore API, trying with the local resources", e);
				}
			}
		}
	}
	
	/**
	 * Runs the task registered in the task executor under the name "SyncTime".
	 */
	private void trySyncTime() {
		taskExecutorService.executeByName("SyncTime");
	}

	private void checkCertificateExpiringDate() {
		taskExecutorService.executeByName("CheckCertificateExpiring");
	}
	
	private void notifyOnline() {
		taskExecutorService.submit(new SimpleTask(() -> {
			try {
				taxCoreService.notifyOnlineStatus(true);
				remoteService.submitStatus(true, null);
			} catch (TaxCoreServiceException e) {
				if (!e.isInternetConnectionProblem()) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}, "NotifyActive"));
	}
	
	/**
	 * Runs at bean destruction; the TaxCore status is sent only if the security service was
	 * initialized, while the remote status is always submitted.
	 */
	@PreDestroy
	private void notifyOffline() {
		taskExecutorService.submit(new SimpleTask(() -> {
			try {
				if (securityService.isInitialized()) {
					taxCoreService.notifyOnlineStatus(false);
				}
				remoteService.submitStatus(false, OnlineStatus.Message.INFO_APPLICATION_EXITED);
			} catch (TaxCoreServiceException e) {
				if (!e.isInternetConnectionProblem()) {
					LOGGER.error("Couldn't send online status on application shutdown", e);
				}
			}
		}, "NotifyShutdown"));
	}
	
	/**
	 * A locked card is reported to the remote service as online with no message.
	 */
	private void notifyLocked() {
		taskExecutorService.submit(new SimpleTask(() -> {
				remoteService.submitStatus(true, null);
		}, "NotifyLocked"));
	}
	
	private void notifyInactive() {
		taskExecutorService.submit(new SimpleTask(() -> {
				remoteService.submitStatus(false, OnlineStatus.Message.INFO_CARD_NOT_PRESENT);
		}, "NotifyInactive"));
	}
}
