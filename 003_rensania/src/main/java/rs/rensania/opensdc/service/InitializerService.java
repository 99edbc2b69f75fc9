/*
 * Reacts to card state changes delivered as StateChangeEvents, choosing a path by the card's
 * state. An Active card sets up the security service with the card PIN and certificate serial
 * number, syncs time, loads configuration commands from TaxCore when needed, and reports online
 * status. A Locked card leads to environment and certificate-expiry checks, local store, audit and
 * config setup, and an optional PIN check from a property. An Inactive card clears several
 * services while holding the injected semaphore. Online and offline status reports run on new
 * threads.
 */
package rs.rensania.opensdc.service;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.event.StateChangeEvent;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.ClockServiceException;
import rs.rensania.opensdc.exception.ConfigurationServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.exception.TaxCoreServiceException;
import rs.rensania.opensdc.model.command.taxcore.Command;

/**
 * Service is responsible for initialization of OpenSDC.
 * It listens for the {@link StateChangeEvent}s.
 */
@Service
public class InitializerService implements ApplicationListener<StateChangeEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(InitializerService.class);

    /**
     * Resolves to null when the property is not set, and null skips the PIN check in the Locked
     * path.
     */
    @Value("${smartcard.pin:#{null}}")
    private String property_pin;

    private TaxCoreService taxCoreService;
    private CommandExecutorService commandExecutor;
    private ClockService clockService;
    private ConfigService configService;
    private SecurityService securityService;
    private CardService cardService;
    private PersistenceService persistence;
    private AuditService auditService;
    private RemoteService remoteService;
    private ApplicationEventPublisher eventPublisher;
    /**
     * Held for the whole Inactive clearing sequence, so the clear calls don't interleave with
     * other code that holds a permit of this semaphore.
     */
    private Semaphore semaphore;

    @Autowired
    public InitializerService(TaxCoreService taxCoreService,
                              CommandExecutorService commandExecutor,
                              CardService cardService,
                              SecurityService securityService,
                              ClockService clockService,
                              ConfigService configService,
                              PersistenceService persistence,
                              AuditService auditService,
                              RemoteService remoteService,
                              ApplicationEventPublisher eventPublisher,
                              Semaphore semaphore) {
        this.taxCoreService = taxCoreService;
        this.commandExecutor = commandExecutor;
        this.clockService = clockService;
        this.configService = configService;
        this.cardService = cardService;
        this.securityService = securityService;
        this.persistence = persistence;
        this.auditService = auditService;
        this.remoteService = remoteService;
        this.eventPublisher = eventPublisher;
        this.semaphore = semaphore;
    }

    /**
     * Handles the received {@link StateChangeEvent}.
     * If the state is {@code Active, Locked or Inactive} proper actions will be triggered.
     * @param event the received {@link StateChangeEvent}.
     */
    @Override
    public void onApplicationEvent(StateChangeEvent event) {
        // Only Active, Locked and Inactive have a branch; events with any other state do nothing.
        if (event.getState() == CardService.State.Active) {
            initialize();
        } else if (event.getState() == CardService.State.Locked) {
            try {
                // A production certificate running in the "demo" environment stops the Locked path
                // here, before any storage, audit or config setup.
                if (cardService.getCertificateInfo().isProduction() && "demo".equals(configService.getEnv())) {
                    eventPublisher.publishEvent(Notification.error("error.version-missmatch", this));
                    LOGGER.error("Error! Current version doesn't match the environment [version = {}, production = {}]", configService.getVersion(), cardService.getCertificateInfo().isProduction());
                    return;
                }
                // Reads the current time from clockService before trySuncTime runs below, so the
                // expiry check uses the clock as it was before any sync in this path.
                checkCertificateExpiringDate(cardService.getCertificateInfo().getEndDate());
                persistence.initialize();
                auditService.initialize();
                // Refreshed before trySuncTime, which only syncs when configService reports it is
                // initialized and takes the NTP URL from it.
                configService.refresh();
                trySuncTime();
                if (property_pin != null) {
                    try {
                        LOGGER.info("Using the PIN code provided in the application.properties file (FOR TESTING PURPOSES ONLY!)");
                        cardService.verifyPIN(property_pin);
                    } catch (CardServiceException e) {
                        LOGGER.error("Error during PIN code verification", e);
                        return;
                    }
                }
            } catch (PersistenceException | CardServiceException e) {
                LOGGER.error("Initialization error", e);
            }
        } else if (event.getState() == CardService.State.Inactive) {
            // Tracks whether a permit was actually taken, so an interrupted acquire does not
            // release a permit it never held.
            boolean acquired = false;
            try {
                semaphore.acquire();
                acquired = true;
                persistence.clear();
                configService.clear();
                auditService.clear();
                securityService.clear();
                remoteService.clear();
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
     * Initializes the Security Service
     * then tries to synchronize time and initialize the whole OpenSDC
     * using data from TaxCore and local resources.
     */
    private void initialize() {
        LOGGER.info("Starting E-SDC initialization process");
        try {
            // Failure here returns before time sync, configuration and the online report, so none
            // of them run without a set-up security service.
            securityService.initService(cardService.getPin(), cardService.getCertificateInfo().getSubject().getSerialNumber());
        } catch (CardServiceException e) {
            LOGGER.error("Couldn't initialize SecurityService. Aborting initialization process.", e);
            return;
        }
        // Runs before tryInitialize, so if config is not yet initialized the sync is skipped on
        // this pass.
        trySuncTime();
        tryInitialize();
        notifyOnline();
        LOGGER.info("E-SDC initialized and ready");
    }

    /**
     * Tries to initialize OpenSDC using data received from TaxCore or local resources.
     */
    private void tryInitialize() {
        // Commands are fetched only while configService is not initialized, so an already
        // configured instance makes no TaxCore call here.
        if (!configService.isInitialized()) {
            try {
                List<Command> commands = taxCoreService.getInitializationCommands();
                commandExecutor.executeCommands(commands, false);
            } catch (TaxCoreServiceException e) {
                // Internet connection problems are swallowed without logging, and other TaxCore
                // errors only log a warning, so initialize always goes on to notifyOnline.
                if (!e.isInternetConnectionProblem())
                    LOGGER.warn("Couldn't get the initialization commands from the TaxCore API, trying with the local resources", e);
            }
        }
    }

    /**
     * Tries to synchronize time using the configured NTP server.
     */
    private void trySuncTime() {
        try {
            // Syncs only once per computed clock and only with config present, and its errors are
            // logged, never thrown, so callers always continue.
            if (!clockService.isComputed() && configService.isInitialized())
                clockService.syncTime(configService.getNtpUrl());
        } catch (ClockServiceException | ConfigurationServiceException e) {
            LOGGER.warn("Time synchronization error", e);
        }
    }

    /**
     * Method checks current time against the provided {@code endDate}.
     * Publishes a notification if a certificate is expired or if it is about to expire.
     * @param endDate the date when the certificate expires.
     */
    private void checkCertificateExpiringDate(Date endDate) {
        // Converts to a calendar date in ClockService.ZONE_ID, so both checks below compare whole
        // days, not instants.
        LocalDate localEndDate = LocalDateTime.ofInstant(endDate.toInstant(), ClockService.ZONE_ID).toLocalDate();
        LocalDate currentDate = clockService.getCurrentTime().toLocalDate();
        if (currentDate.isAfter(localEndDate)) {
            eventPublisher.publishEvent(Notification.error("error.certificate-expired", this));
        }
        // Both notices can fire together. With the end on day 100, day 91 gives only the warning
        // with 9 days, day 100 gives the warning with 0, and day 102 gives the error plus the
        // warning with -2.
        if (currentDate.plusDays(30).isAfter(localEndDate)) {
            eventPublisher.publishEvent(Notification.warning("info.certificate-expiring", this).withArgs(ChronoUnit.DAYS.between(currentDate, localEndDate)));
        }
    }

    /**
     * The TaxCore call runs on a new thread, so initialize logs ready without waiting on the
     * network. Connection problems are not logged.
     */
    private void notifyOnline() {
        new Thread(() -> {
            try {
                taxCoreService.notifyOnlineStatus(true);
            } catch (TaxCoreServiceException e) {
                if (!e.isInternetConnectionProblem())
                    LOGGER.error(e.getMessage(), e);
            }
        }).start();
    }

    /**
     * Runs on bean shutdown and reports offline only if the security service was initialized. The
     * report runs on a thread that is started but not joined, so shutdown does not wait for it.
     */
    @PreDestroy
    public void notifyOffline() {
        new Thread(() -> {
            try {
                if (securityService.isInitialized())
                    taxCoreService.notifyOnlineStatus(false);
            } catch (TaxCoreServiceException e) {
                if (!e.isInternetConnectionProblem())
                    LOGGER.error("Couldn't send online status on application shutdown", e);
            }
        }).start();
    }

}
