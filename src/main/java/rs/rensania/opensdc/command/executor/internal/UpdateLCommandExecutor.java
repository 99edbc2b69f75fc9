/*
 * Handles the "UpdateLicense" command by publishing an UpdateLEvent, leaving the actual work to
 * whatever listens for that event.
 */
package rs.rensania.opensdc.command.executor.internal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.UpdateLEvent;
import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.model.command.internal.Command;

@Component
public class UpdateLCommandExecutor implements CommandExecutor {

    private ApplicationEventPublisher eventPublisher;

    @Autowired
    public UpdateLCommandExecutor(ApplicationEventPublisher eventPubblisher) {
        this.eventPublisher = eventPubblisher;
    }

    @Override
    public String getType() {
        return "UpdateLicense";
    }

    @Override
    public void execute(Command command) throws CommandExecutorException {
        // The payload is never read, so every command of this type produces the same event.
        eventPublisher.publishEvent(new UpdateLEvent(this));
    }
}
