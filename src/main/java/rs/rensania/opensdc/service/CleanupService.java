/*
 * Removes stored data that is no longer needed. On a Configured event it finds the oldest
 * end-audit record across the subdirectories of the data directory and deletes archived log files
 * that are more than 30 days older than that record's day. It also deletes everything kept for an
 * unapproved package, reaching the invoice-keyed entries through a stored packageId-to-invoiceId
 * mapping.
 */
package rs.rensania.opensdc.service;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.ConfigurationEvent;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.audit.EndAuditRecord;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;

@Service
public class CleanupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CleanupService.class);

    private String dataDirectory;

    private PersistenceService persistence;

    @Autowired
    public CleanupService(PersistenceService persistence, @Value("${data-directory:data}") String dataDirectory) {
        this.persistence = persistence;
        this.dataDirectory = dataDirectory;
    }

    public void runLogCleanup(ConfigurationEvent evt) {
        // Other configuration event types are ignored.
        if (evt.getType() != ConfigurationEvent.EventType.Configured) {
            return;
        }

        File dataDir = new File(dataDirectory);

        // Each entry of the data directory is taken as a root holding its own AUDIT directory with
        // an end-audit.json file.
        Stream.of(dataDir.listFiles())
            .map(dir -> new File(dir.getPath() + File.separator + Directory.AUDIT.getPath() + File.separator + "end-audit.json"))
            .filter(File::exists)
            .map(file -> {
                try {
                    return (EndAuditRecord) persistence.retrieve(file, EndAuditRecord.class);
                } catch (PersistenceException e) {
                    // An unreadable record becomes null and is filtered out, so one bad file does
                    // not stop the scan.
                    return null;
                }
            })
            .filter(record -> record != null)
            .min((r1,r2) -> r1.getTimestamp().compareTo(r2.getTimestamp()))
            .ifPresent(record -> cleanLog(record.getTimestamp().toLocalDate()));

    }

    private void cleanLog(LocalDate date) {
        File logArchive = new File("log" + File.separator + "archive");

        if (! (logArchive.exists() && logArchive.isDirectory())) {
            return;
        }

        Stream.of(logArchive.listFiles())
            .filter(file -> file.lastModified() < Instant.from(date.atStartOfDay(ClockService.ZONE_ID).minusDays(30)).toEpochMilli())
            .forEach(file -> file.delete());
    }

    public void removeUnapprovedPackage(String packageId) {
        removeObject(Location.of(Directory.AUDIT_UNAPPROVED, packageId), "Failed to remove unapproved package");

        cleanupInvoiceData(packageId);
    }

    /**
     * Each removal failure is only logged, and the steps after it still run.
     */
    public void cleanupInvoiceData(String packageId) {
        removeObject(Location.of(Directory.AUDIT_DATA, packageId), "Failed to remove unapproved package data");


        try {
            // The mapping gives the invoice id under which the other invoice entries are stored;
            // if it cannot be read, those entries are left in place.
            ValueObject invoiceMap = persistence.retrieve(Location.of(Directory.INVOICE_UNAPPROVED, packageId), ValueObject.class);
            String invoiceId = invoiceMap.getValue();

            removeObject(Location.of(Directory.INVOICE_POS_REQUEST, invoiceId), "Failed to remove unapproved package POS request data");

            removeObject(Location.of(Directory.INVOICE_SE_REQUEST, invoiceId), "Failed to remove unapproved package SE request data");

            removeObject(Location.of(Directory.INVOICE_TAX, invoiceId), "Failed to remove unapproved package tax data");

            removeObject(Location.of(Directory.INVOICE_SE_RESPONSE, invoiceId), "Failed to remove unapproved package SE response data");

            // The mapping is removed last, because earlier steps need it to find the invoice id.
            removeObject(Location.of(Directory.INVOICE_UNAPPROVED, packageId), "Failed to remove unapproved package invoice data");

        } catch (PersistenceException e) {
            LOGGER.warn("Failed to read unapproved invoice data", e);
        }
    }

    /**
     * Turns persistence failures into warnings, so callers never see a PersistenceException from a
     * removal.
     */
    private void removeObject(Location location, String failMessage) {
        try {
            persistence.remove(location);
        } catch (PersistenceException e) {
            LOGGER.warn(failMessage, e);
        }
    }
}
