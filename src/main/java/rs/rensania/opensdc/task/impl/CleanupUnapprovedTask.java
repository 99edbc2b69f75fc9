/*
 * Deletes old packages from the unapproved audit folder, at most one hundred in a run, and stops
 * early whenever an invoice is being processed. The age limit in days comes from the audit
 * parameters passed to configure, which must run before isReady or execute. The task runs every
 * ten minutes once persistence is ready and keeping unapproved packages is turned off.
 */
package rs.rensania.opensdc.task.impl;

import java.nio.file.Path;
import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.config.Configurable;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.audit.AuditParams;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.service.CleanupService;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.InvoiceProgressMonitor;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.task.ScheduledTask;

/** Clears stale unapproved invoices
 * 
 * <p>If the flag Keep Unapproved (from AuditParams) is set to false,
 * the invoices that were marked as unapproved by the TaxCore
 * and are stored in the local folder are purged automatically in batches.
 * </p>
 *
 */
@Component
public class CleanupUnapprovedTask implements ScheduledTask, Configurable<AuditParams> {

	private PersistenceService persistence;
	private CleanupService cleanupService;
	private InvoiceProgressMonitor invoiceProgressMonitor;
	private ClockService clockService;
	private AuditParams config;
	
	@Autowired
	public CleanupUnapprovedTask(PersistenceService persistence, CleanupService cleanupService, ClockService clockService, InvoiceProgressMonitor invoiceProgressMonitor) {
		this.persistence = persistence;
		this.cleanupService = cleanupService;
		this.clockService = clockService;
		this.invoiceProgressMonitor = invoiceProgressMonitor;
	}
	
	@Override
	public void configure(AuditParams config) {
		this.config = config;
	}
	
	@Override
	public String getTaskName() {
		return "CleanupUnapproved";
	}

	@Override
	public int getDelaySeconds() {
		return 50;
	}

	@Override
	public int getPeriodSeconds() {
		// Six hundred seconds, or ten minutes.
		return 300 * 2;
	}

	@Override
	public boolean isReady() throws Exception {
		// Setting keep unapproved to true switches the whole task off.
		return persistence.isInitialized() && !config.isKeepUnapproved();
	}

	@Override
	public void execute() throws Exception {
		int cleanUnapprovedAfterDays = config.getCleanUnapprovedAfterDays();
		// A fixed cap per run, so a large backlog is cleared over several runs.
		int maxBatch = 100;
		removeUnapprovedPackagesOlderThanDays(cleanUnapprovedAfterDays, maxBatch);
	}
	
	private void removeUnapprovedPackagesOlderThanDays(int days, int limit) throws PersistenceException {
		// Cutoff in epoch milliseconds; with days set to 7 and the clock at noon on the 15th,
		// files last changed before noon on the 8th are old enough.
		long oldestPackageTime = clockService.getCurrentTime().minusDays(days).toInstant().toEpochMilli();
		persistence.stream(Directory.AUDIT_UNAPPROVED, stream -> {
			int i = 0;
			Iterator<Path> iterator = stream.iterator();
			// The invoice check runs before each file, so cleanup gives way as soon as an invoice
			// starts, even in the middle of a batch.
			while (iterator.hasNext() && i < limit && !invoiceProgressMonitor.isInvoiceInProgress()) {
				Path path = iterator.next();
				// Age is taken from the file's modification time, not from anything inside the
				// package.
				if (path.toFile().lastModified() < oldestPackageTime) {
					cleanupService.removeUnapprovedPackage(path.getFileName().toString());
					// Only removed files count toward the limit, so young files that are skipped
					// do not use up the batch.
					i++;
				}
			}
			// The stream callback must return a value; nothing here needs it.
			return null;
		});
	}
	
}
