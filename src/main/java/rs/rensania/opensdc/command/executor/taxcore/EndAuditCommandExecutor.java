/*
 * Finishes an audit cycle on the card for the EndProofOfAudit command. execute holds an injected
 * semaphore for the whole run and passes the Base64-decoded payload to the card. Only if the card
 * accepts it does it clean up the unapproved audit packages named by the stored start-audit
 * record, store an end-audit record with the new sum and time, and publish an amount status event.
 * The executor reports that it needs no initialization and asks for no configuration refresh.
 */
package rs.rensania.opensdc.command.executor.taxcore;

import java.util.Base64;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.AmountStatusChangeEvent;
import rs.rensania.opensdc.exception.CardServiceException;
import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.audit.EndAuditRecord;
import rs.rensania.opensdc.model.audit.StartAudit;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.command.taxcore.CommandType;
import rs.rensania.opensdc.model.status.AmountStatus;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.CleanupService;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.PersistenceService;

@Component
public class EndAuditCommandExecutor implements CommandExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(EndAuditCommandExecutor.class);

    // max number of audit packages to delete in one request
    private static final int MAX_PACKAGES_TO_DELETE = 100000;

    private PersistenceService persistence;
    private CardService cardService;
    private ClockService clockService;
    private CleanupService cleanupService;
    private ApplicationEventPublisher eventPublisher;
    /**
     * Held for the whole of execute, so the card and persistence steps all run while the permit is
     * taken.
     */
    private Semaphore semaphore;

    @Autowired
    public EndAuditCommandExecutor(ApplicationEventPublisher eventPublisher,
                                   CardService cardService,
                                   PersistenceService persistence,
                                   ClockService clockService,
                                   CleanupService cleanupService,
                                   Semaphore semaphore) {
        this.cardService = cardService;
        this.persistence = persistence;
        this.eventPublisher = eventPublisher;
        this.clockService = clockService;
        this.cleanupService = cleanupService;
        this.semaphore = semaphore;
    }

    @Override
    public CommandType getType() {
        return CommandType.EndProofOfAudit;
    }

    @Override
    public boolean execute(Command command) throws CommandExecutorException {
        // Set only after acquire succeeds, so an interrupt while waiting does not release a permit
        // that was never taken.
        boolean acquired = false;
        try {
            semaphore.acquire();
            acquired = true;
            // A payload that is not valid Base64 throws IllegalArgumentException, which is not
            // wrapped; the finally block still releases the permit.
            byte[] data = Base64.getDecoder().decode(command.getPayload());

            AmountStatus amountStatus = cardService.getAmountStatus();
            LOGGER.debug("AmountStatus before End Audit {}", amountStatus);

            // When the card rejects the payload, the command still reports success, and no
            // cleanup, record or event follows.
            if (!cardService.endAudit(data))
                return true;

            // Read again so that the stored sum and the published event reflect the state after
            // the audit.
            amountStatus = cardService.getAmountStatus();
            LOGGER.debug("AmountStatus after End Audit {}", amountStatus);

            // remove audit packages from Unapproved directory
            Location unapprovedRecord = Location.of(Directory.AUDIT, "start-audit.json");
            if (persistence.exists(unapprovedRecord)) {
                LOGGER.debug("Running EndAudit cleanup");

                StartAudit record = persistence.retrieve(unapprovedRecord, StartAudit.class);

                LOGGER.debug("Removing audit packages: {} - {}", record.getStartNumber(), record.getEndNumber());

                String uid = cardService.getCertificateInfo().getSubject().getSerialNumber();

                long start = record.getStartNumber();
                // Example: with start 10 and end 200010 the gap exceeds the cap, so end becomes
                // 100010 and the inclusive loop checks 100001 numbers; numbers above that are not
                // visited.
                long end = ((record.getEndNumber() - record.getStartNumber()) <= MAX_PACKAGES_TO_DELETE)
                        ? record.getEndNumber()
                        : record.getStartNumber() + MAX_PACKAGES_TO_DELETE;
                for (long n = start; n <= end; n++) {
                    // Package ids repeat the card UID twice before the number, so UID U and number
                    // 12 give "U-U-12"; only ids present in the unapproved directory go to the
                    // cleanup service.
                    String packageId = uid + "-" + uid + "-" + n;
                    if (persistence.exists(Location.of(Directory.AUDIT_UNAPPROVED, packageId)))
                        cleanupService.removeUnapprovedPackage(packageId);
                }

                try {
                    // A failure to remove the start record is only logged, so the end record and
                    // event still follow.
                    if (persistence.exists(unapprovedRecord))
                        persistence.remove(unapprovedRecord);
                } catch (PersistenceException e) {
                    LOGGER.warn("Error while removing Start Audit record");
                }

            } else
                LOGGER.debug("No unapproved Audit Packages for this Audit Cycle");

            // store EndAuditRecord
            EndAuditRecord endAudit = EndAuditRecord.builder()
                    .withSum(amountStatus.getSumAsBigDecimal())
                    .withTimestamp(clockService.getCurrentTime().toLocalDateTime())
                    .build();

            // Catches any exception, so a failed save never changes the outcome of the command.
            try {
                persistence.persist(Location.of(Directory.AUDIT, "end-audit.json"), endAudit);
            } catch (Exception e) {
                // doesn't fail the whole audit
                LOGGER.error("Couldn't save EndAuditRecord", e);
            }

            eventPublisher.publishEvent(new AmountStatusChangeEvent(this, amountStatus));
            return true;

        } catch (PersistenceException e) {
            // Reached by persistence errors outside the two inner try blocks, such as reading the
            // start record.
            throw new CommandExecutorException("Could't read Start Audit record ", e);
        } catch (CardServiceException e) {
            throw new CommandExecutorException("Couldn't execute End Audit command", e);
        } catch (InterruptedException e) {
            throw new CommandExecutorException("EndAudit interrupted", e);
        } finally {
            if (acquired) {
                semaphore.release();
            }
        }
    }

    /**
     * This CommandExecutor does not need to be initialized
     */
    @Override
    public boolean initialized() {
        return false;
    }
	
	@Override
	public boolean refreshConfiguration() {
		// Overrides the interface default of true.
		return false;
	}
}
