/*
 * Saves the verification URL sent by the tax core as a ValueObject in VerificationURL.json under
 * the config directory, and reports itself initialized once that file exists.
 */
package rs.rensania.opensdc.command.executor.taxcore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.command.taxcore.CommandType;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.PersistenceService;

@Component
public class VerificationURLConfigurationExecutor implements CommandExecutor {

    private final PersistenceService persistence;

    /**
     * Shared by execute and initialized, so the file written is the one checked.
     */
    private final Location location = Location.of(Directory.CONFIG, "VerificationURL.json");

    @Autowired
    public VerificationURLConfigurationExecutor(PersistenceService persistence) {
        this.persistence = persistence;
    }

    @Override
    public CommandType getType() {
        return CommandType.UpdateVerificationURL;
    }

    @Override
    public boolean execute(Command command) throws CommandExecutorException {
        try {
            // The payload is stored as given, with no URL parsing or validation, wrapped so it is
            // written as a single-value object.
            persistence.persist(location, new ValueObject(command.getPayload()));
            return true;
        } catch (PersistenceException e) {
            throw new CommandExecutorException("Error while executing time synchronization command", e);
        }
    }

    @Override
    public boolean initialized() {
        // A storage error during the existence check counts as not initialized.
        try {
            return persistence.exists(location);
        } catch (PersistenceException e) {
            return false;
        }
    }
}
