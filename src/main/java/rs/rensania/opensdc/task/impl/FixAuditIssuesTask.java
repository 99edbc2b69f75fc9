/*
 * Finds audit data files that have no matching package in the unapproved or rejected folders and
 * moves them to the resubmit folder, where another task rebuilds and sends them. It runs every
 * three hours. It runs only when auditing is on, persistence is ready, and the last invoice
 * recorded in last.json is more than ten minutes old, so it does not touch files while invoices
 * are still being written. configure must supply the audit parameters before isReady is called.
 */
package rs.rensania.opensdc.task.impl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import rs.rensania.opensdc.config.Configurable;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.audit.AuditParams;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.task.ScheduledTask;

public class FixAuditIssuesTask implements ScheduledTask, Configurable<AuditParams> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FixAuditIssuesTask.class);
    private PersistenceService persistence;
    private ClockService clockService;
    private AuditParams auditParams;

    @Autowired
    public FixAuditIssuesTask(PersistenceService persistence, ClockService clockService) {
        this.persistence = persistence;
        this.clockService = clockService;
    }

    @Override
    public String getTaskName() {
        return "FixAuditIssues";
    }

    @Override
    public int getDelaySeconds() {
        // every 3h
        return 3 * 60 * 60;
    }

    @Override
    public int getPeriodSeconds() {
        // every 3h
        return 3 * 60 * 60;
    }

    @Override
    public boolean isReady() throws Exception {
        // Without last.json there is no last invoice time to test, so the task waits.
        if (auditParams.isAuditDisabled() || !persistence.isInitialized() || !persistence.exists("last.json")) {
            return false;
        }
        // we wait for at least 10 minutes from last invoice event
        InvoiceResponse response = persistence.retrieve("last.json", InvoiceResponse.class);
        // The response time is moved to the clock service zone so it can be compared with the
        // current time below.
        ZonedDateTime lastInvoiceTime = response.getSdcDateTime().withZoneSameInstant(ClockService.ZONE_ID);
        // If the last invoice was at 14:00, this is true only when the current time is later than
        // 14:10.
        if (lastInvoiceTime.plusMinutes(10).isBefore(clockService.getCurrentTime())) {
            return true;
        }

        return false;
    }

    @Override
    public void execute() throws Exception {
        File auditDataDir = persistence.getDirectory(Directory.AUDIT_DATA);
        // A depth of 1 lists only direct entries; files in subfolders are not looked at.
        Files.walk(auditDataDir.toPath(), 1)
                .map(Path::getFileName)
                // filter only audit data files
                .filter(p -> p.toString().replace(".json", "").matches("[a-zA-Z0-9]+\\-[a-zA-Z0-9]+\\-\\d+"))
                // filter out files that have a package in the unapproved or rejected folder
                .filter(f -> {
                    try {
                        // A file with the same name in either folder already has a known outcome,
                        // so it is left where it is.
                        return !persistence.exists(Location.of(Directory.AUDIT_UNAPPROVED, f.toString())) &&
                                !persistence.exists(Location.of(Directory.AUDIT_REJECTED, f.toString()));
                    } catch (PersistenceException e) {
                        // If the check cannot be made, the file is kept in place rather than moved
                        // by mistake.
                        return false;
                    }
                })
                // move them to resubmit, they will then be processed by another task
                .forEach(f -> {
                    try {
                        // Files are moved one by one; a failed move is logged and the rest still
                        // go ahead.
                        persistence.move(Location.of(Directory.AUDIT_DATA, f.toString()),
                                Location.of(Directory.AUDIT_RESUBMIT, f.toString()));
                    } catch (PersistenceException e) {
                        LOGGER.warn("Failed to move AuditData file to resubmit folder", e);
                    }
                });
    }

    @Override
    public void configure(AuditParams config) {
        auditParams = config;
    }
}
