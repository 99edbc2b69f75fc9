/*
 * Assembles a status report for the device from configuration, clock, card, local storage, disk
 * space and Internet reachability. getStatus fills a StatusResponse builder with fixed and
 * configured fields, adds card details and a list of status code strings, and adds tax rates only
 * once the configuration is initialized. The Internet check is static and uses a tool stored by
 * the constructor, so other services can call it without an instance. Start time is recorded after
 * construction to compute uptime.
 */
package rs.rensania.opensdc.service;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.config.Endpoints;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.ConfigurationServiceException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.exception.StatusServiceException;
import rs.rensania.opensdc.model.configuration.TaxGroup;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.status.AmountStatus;
import rs.rensania.opensdc.model.status.StatusResponse;
import rs.rensania.opensdc.util.InternetTool;

@Service
public class StatusService
{
    private final static Logger LOGGER = LoggerFactory.getLogger(StatusService.class);

    private ConfigService     configService;
    private ClockService      clockService;
    private CardService       cardService;
    private PersistenceService persistence;
    private Endpoints endpoints;
    private MessageService    messageService;

    private LocalDateTime startTime;

    /**
     * Static so isInternetAvailable can be called statically; it stays null until a StatusService
     * has been constructed.
     */
    private static InternetTool INTERNET_TOOL;

    @Autowired
    public StatusService(ConfigService configService, ClockService clockService, MessageService messageService,
            CardService cardService, PersistenceService persistence, Endpoints endpoints, InternetTool internetTool) {
        this.configService = configService;
        this.clockService = clockService;
        this.messageService = messageService;
        this.cardService = cardService;
        this.persistence = persistence;
        this.endpoints = endpoints;
        INTERNET_TOOL = internetTool;
    }

    @PostConstruct
    private void init() {
        startTime = LocalDateTime.now();
    }

    /**
     * Card fields are filled only when a card is present, starting from defaults of audit not
     * required and PIN required. Status codes are added in a fixed order: PIN, initialization,
     * audit and certificate when a card is present, else 1300, then the disk codes, then 0210 or
     * 0220 for Internet. Card, configuration and persistence failures are rethrown as
     * StatusServiceException with their code.
     */
    public StatusResponse getStatus() throws StatusServiceException {
        try {
            StatusResponse.Builder builder = StatusResponse.builder()
                    .withAuditRequired(false)
                    .withIsPinRequired(true)
                    .withMake(configService.getMake())
                    .withModel(configService.getApplicationName())
                    .withProtocolVersion("1.0.0.0")
                    .withSdcDateTime(clockService.getCurrentTime().toLocalDateTime())
                    .withSoftwareVersion(configService.getVersion())
                    .withSupportedLanguages(messageService.getSupportedLanguages())
                    .withDeviceSerialNumber(configService.getMrc())
                    .withLastInvoiceNumber(getLastInvoiceNumber());

            if (cardService.isCardPresent()) {
                final boolean isAuditRequired = isAuditRequiered();
                builder.withSecureElementVersion(getSecureElementVersion())
                       .withUid(getUid())
                       .withAuditRequired(isAuditRequired)
                       .withIsPinRequired(isPinRequired());
                // isPinRequired asks the card again here, so this code and the value set just
                // above come from separate checks.
                if (isPinRequired()) {
                    builder.addGsc("1500");
                } else {
                    builder.addGsc("0100");
                }

                if (!configService.isInitialized()) {
                    builder.addGsc("2400");
                }

                if (isAuditRequired) {
                    builder.addGsc("1400");
                }

                // Any failure while reading or comparing the certificate end date is ignored, and
                // then 2120 is simply not added.
                try {
                    if (isCertificateExpired(cardService.getCertificateInfo().getEndDate())) {
                        builder.addGsc("2120");
                    }
                } catch (Exception e) { }

            } else {
                builder.addGsc("1300");
            }

            // Both disk checks can hold at once: below 2 MB free, codes 1100 and 2250 are both
            // added.
            if (littleFreeSpaceLeftOnDisk()) {
                builder.addGsc("1100");
            }

            if (diskIsFull()) {
                builder.addGsc("2250");
            }

            if (isInternetAvailable()) {
                builder.addGsc("0210");
            } else {
                builder.addGsc("0220");
            }

            if (configService.isInitialized()) {
                builder.withIsPinRequired(isPinRequired())
                       .withAllTaxRates(configService.getTaxGroups())
                       .withCurrentTaxRates(getCurrentTaxGroup(configService.getTaxGroups()))
                       .withMssc(getMssc())
                       .withHardwareVersion("")
                       .withTaxCoreApi(endpoints.getBaseUri());
            }

            return builder.build();
        } catch (ConfigurationServiceException | PersistenceException | CardServiceException e) {
            throw new StatusServiceException("Couldn't get status", e.getCode(), e);
        }
    }

    /**
     * Returns null instead of failing when the certificate or its subject can't be read.
     */
    private String getUid() {
        try {
            return cardService.getCertificateInfo().getSubject().getSerialNumber();
        } catch (Exception e) {
            return null;
        }
    }

    private String getSecureElementVersion() throws CardServiceException {
        try {
            return cardService.getApiVersion();
        } catch (CardServiceException e) {
            LOGGER.warn("Couldn't get the secure element version", e);
            throw e;
        }
    }

    /**
     * Returns an empty string when last.json doesn't exist or can't be read.
     */
    private String getLastInvoiceNumber() throws PersistenceException {
        try {
            if (!persistence.exists("last.json")) {
                return "";
            }
            InvoiceResponse v = persistence.retrieve("last.json",
                    InvoiceResponse.class);
            return v.getInvoiceNumber();
        } catch (PersistenceException e) {
            LOGGER.warn("Couldn't get last invoice number", e);
            return "";
        }
    }

    /**
     * A PIN counts as required exactly when checkPinEntered throws a CardServiceException.
     */
    public boolean isPinRequired() {
        try {
            cardService.checkPinEntered();
            return false;
        } catch (CardServiceException e) {
            return true;
        }
    }

    private List<String> getMssc() {
        return Collections.emptyList();
    }

    /**
     * Sum divided by limit, rounded half up to two decimals, must exceed 0.75: for example 80/100
     * gives 0.80, so true, and 751/1000 rounds to 0.75, so false. A zero limit makes the division
     * throw ArithmeticException.
     */
    public Boolean isAuditRequiered() throws CardServiceException {
        try {
            AmountStatus status = cardService.getAmountStatus();
            BigDecimal sum = status.getSumAsBigDecimal();
            BigDecimal limit = status.getLimitAsBigDecimal();

            double value = sum.divide(limit, 2, RoundingMode.HALF_UP).doubleValue();
            return value > 0.75;
        } catch (CardServiceException e) {
            LOGGER.warn("Failed to calculate if audit is required", e);
            throw e;
        }
    }

    /**
     * Takes the group with the latest validFrom that lies strictly before the current time. If no
     * group qualifies, get() throws NoSuchElementException, which getStatus does not catch.
     */
    private TaxGroup getCurrentTaxGroup(List<TaxGroup> taxGroups) {
        return taxGroups.stream().filter(g -> g.getValidFrom()
                .atZone(ClockService.ZONE_ID)
                .isBefore(clockService.getCurrentTime()))
                .max((t1, t2) -> t1.getValidFrom().compareTo(t2.getValidFrom())).get();
    }

    /**
     * Measures unallocated space on the working directory's partition in whole MB; for example 15
     * MB free gives true here but false in diskIsFull.
     */
    public boolean littleFreeSpaceLeftOnDisk() {
        File file = new File(".");
        long freeSpace = file.getFreeSpace(); //unallocated / free disk space in bytes
        long freeSpaceInMB = freeSpace / 1024 / 1024;
        return freeSpaceInMB < 20;
    }

    public boolean diskIsFull() {
        File file = new File(".");
        long freeSpace = file.getFreeSpace(); //unallocated / free disk space in bytes
        long freeSpaceInMB = freeSpace / 1024 / 1024;
        return freeSpaceInMB < 2;
    }

    /**
     * Reports the Internet as available while no instance has set the tool yet.
     */
    public static boolean isInternetAvailable() {
        if (INTERNET_TOOL == null) {
            return true;
        }
        boolean internetAvailable = INTERNET_TOOL.isInternetAvailable();
        if(!internetAvailable){
            LOGGER.debug("Couldn't connect to the Internet");
        }

        return internetAvailable;
    }

    /**
     * Compares calendar dates only, so a certificate counts as expired from the day after its end
     * date.
     */
    private boolean isCertificateExpired(Date endDate) {
        LocalDate localEndDate = LocalDateTime.ofInstant(endDate.toInstant(), ClockService.ZONE_ID).toLocalDate();
        LocalDate currentDate = clockService.getCurrentTime().toLocalDate();
        return currentDate.isAfter(localEndDate);
    }

    /**
     * Returns zero if init has not yet set the start time.
     */
    public Duration getUpTime() {
        if (startTime != null) {
            return Duration.between(startTime, LocalDateTime.now());
        }

        return Duration.ZERO;
    }
}
