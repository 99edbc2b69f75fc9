/*
 * Handles the BlockLicense command by deleting the stored license file and then publishing an
 * LBlockedEvent.
 */
package rs.rensania.opensdc.command.executor.internal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.LBlockedEvent;
import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.PersistenceService;

@Component
public class BlockLCommandExecutor implements CommandExecutor {

	private PersistenceService persistence;
	private ApplicationEventPublisher eventPublished;

	@Autowired
	public BlockLCommandExecutor(PersistenceService persistence, ApplicationEventPublisher eventPublisher) {
		this.persistence = persistence;
		this.eventPublished = eventPublisher;
	}

	@Override
	public String getType() {
		return "BlockLicense";
	}

	@Override
	public void execute(Command command) throws CommandExecutorException {
		// Refuses to run before persistence is initialized, throwing with no cause attached.
		if(!persistence.isInitialized())
			throw new CommandExecutorException("Not initialized", null);
		try {
			persistence.remove(Location.of(Directory.LICENSE, "License.json"));
			// Published only after the removal returns; if removal throws, no event is sent and
			// the failure is rethrown as CommandExecutorException.
			eventPublished.publishEvent(new LBlockedEvent(this));
		} catch (Exception e) {
			throw new CommandExecutorException("Failed to delete license file", e);
		}
	}
}
