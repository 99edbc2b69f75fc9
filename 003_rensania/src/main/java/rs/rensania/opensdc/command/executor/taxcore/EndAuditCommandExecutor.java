/*
 * Handles the end-of-audit command from the tax core. It decodes the Base64 payload and passes it
 * to the card service to close the audit. When the card accepts it, the method deletes every audit
 * package and linked invoice file listed in the pending start-audit record. It then stores an
 * end-audit record with the card's new amount sum and the current time, and publishes an
 * AmountStatusChangeEvent. The whole run holds one permit from the injected semaphore.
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
import rs.rensania.opensdc.model.audit.StartAuditRecord;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.command.taxcore.CommandType;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.model.status.AmountStatus;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.ClockService;
import rs.rensania.opensdc.service.PersistenceService;

@Component
public class EndAuditCommandExecutor implements CommandExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(EndAuditCommandExecutor.class);

    private CardService cardService;
    private PersistenceService persistence;
    private ClockService clockService;
    private ApplicationEventPublisher eventPublisher;

    /**
     * Injected, so its permit count is set outside this class; execute takes one permit for the
     * whole run and returns it in finally.
     */
    private Semaphore semaphore;

    @Autowired
    public EndAuditCommandExecutor(ApplicationEventPublisher eventPublisher,
                                   CardService cardService,
                                   PersistenceService persistence,
                                   ClockService clockService,
                                   Semaphore semaphore) {
        this.cardService = cardService;
        this.persistence = persistence;
        this.eventPublisher = eventPublisher;
        this.clockService = clockService;
        this.semaphore = semaphore;
    }

    @Override
    public CommandType getType() {
        return CommandType.EndProofOfAudit;
    }

    @Override
    public boolean execute(Command command) throws CommandExecutorException {
        // Tracks whether a permit was actually obtained, so the finally block does not release a
        // permit when acquire is interrupted.
        boolean acquired = false;
        try {
            semaphore.acquire();
            acquired = true;
            // Malformed Base64 makes the decoder throw IllegalArgumentException, which is
            // unchecked and not caught below; the permit is still released by finally.
            byte[] data = Base64.getDecoder().decode(command.getPayload());
            // The value read before endAudit is only logged; the value used later is the one read
            // after a successful endAudit.
            AmountStatus amountStatus = cardService.getAmountStatus();
            LOGGER.debug("AmountStatus before End Audit {}", amountStatus);
            // A false result from the card ends the command early with true, skipping cleanup, the
            // end-audit record and the event.
            if (!cardService.endAudit(data)) {
                return true;
            } else {
                amountStatus = cardService.getAmountStatus();
                LOGGER.debug("AmountStatus after End Audit {}", amountStatus);
            }

            // Without this record there is nothing to clean up, and the command returns true
            // without writing end-audit.json or publishing the event.
            Location unapprovedRecord = Location.of(Directory.AUDIT, "awaiting-approval.json");
            if (!persistence.exists(unapprovedRecord)) {
                LOGGER.debug("No unapproved Audit Packages for this Audit Cycle");
                return true;
            } else {
                LOGGER.debug("Running EndAudit cleanup");
            }

            // A read failure is not caught here and is rethrown as CommandExecutorException by the
            // outer handler; the record is iterated as a sequence of package ids.
            StartAuditRecord record = persistence.retrieve(unapprovedRecord, StartAuditRecord.class);

            ValueObject invoiceMap;
            // Each package id is handled on its own. Both try blocks catch PersistenceException
            // and log it, so one failed removal neither stops the loop nor skips the invoice
            // cleanup for the same id.
            for (String packageId : record) {
                try {
                    persistence.remove(Location.of(Directory.AUDIT_UNAPPROVED, packageId));
                    persistence.remove(Location.of(Directory.AUDIT_DATA, packageId));
                } catch (PersistenceException e) {
                    LOGGER.warn("Error while removing approved Audit Package", e);
                }

                // The INVOICE_UNAPPROVED entry keyed by package id holds the invoice id. The
                // request, secure element request and response files are keyed by that invoice id,
                // and the mapping itself is deleted last. If the mapping cannot be read, none of
                // that package's invoice files are removed.
                try {
                    invoiceMap = persistence.retrieve(Location.of(Directory.INVOICE_UNAPPROVED, packageId), ValueObject.class);
                    String invoiceId = invoiceMap.getValue();

                    persistence.remove(Location.of(Directory.INVOICE_POS_REQUEST, invoiceId));
                    persistence.remove(Location.of(Directory.INVOICE_SE_REQUEST, invoiceId));
                    persistence.remove(Location.of(Directory.INVOICE_SE_RESPONSE, invoiceId));
                    persistence.remove(Location.of(Directory.INVOICE_UNAPPROVED, packageId));
                } catch (PersistenceException e) {
                    LOGGER.warn("Error while removing approved invoice", e);
                }
            }

            // Removing the start-audit record closes the cycle, so a later EndAudit with no new
            // record returns at the existence check above.
            try {
                if (persistence.exists(unapprovedRecord)) {
                    persistence.remove(unapprovedRecord);
                }
            } catch (PersistenceException e) {
                LOGGER.warn("Error while removing Start Audit record");
            }

            // Built from the amount status read after endAudit, so the stored sum matches the
            // value sent in the event.
            EndAuditRecord endAudit = EndAuditRecord.builder()
                    .withSum(amountStatus.getSumAsBigDecimal())
                    .withTimestamp(clockService.getCurrentTime().toLocalDateTime())
                    .build();

            // Any failure to save is only logged, so the event is still published and the command
            // still reports success.
            try {
                persistence.persist(Location.of(Directory.AUDIT, "end-audit.json"), endAudit);
            } catch (Exception e) {
                LOGGER.error("Couldn't save EndAuditRecord", e);
            }

            eventPublisher.publishEvent(new AmountStatusChangeEvent(this, amountStatus));
            return true;
        } catch (PersistenceException e) {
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
     * Reports false unconditionally, whereas the configuration executors check whether their file
     * exists.
     */
    @Override
    public boolean initialized() {
        return false;
    }
}
