/*
 * Stores the environment configuration pushed by the tax core. The JSON payload is parsed into an
 * Environment object and written to Environment.json in the config directory. initialized reports
 * whether that file exists, so callers can tell whether the configuration has been received at
 * least once.
 */
package rs.rensania.opensdc.command.executor.taxcore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.command.taxcore.CommandType;
import rs.rensania.opensdc.model.configuration.Environment;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.PersistenceService;

@Component
public class EnvironmentConfigurationExecutor implements CommandExecutor {

    private final PersistenceService persistence;
    private final ObjectMapper objectMapper;

    /**
     * Shared by execute and initialized, so both work on the same file.
     */
    private final Location location = Location.of(Directory.CONFIG, "Environment.json");

    @Autowired
    public EnvironmentConfigurationExecutor(PersistenceService persistence,
                                            ObjectMapper objectMapper) {
        this.persistence = persistence;
        this.objectMapper = objectMapper;
    }

    @Override
    public CommandType getType() {
        return CommandType.TaxCoreConfiguration;
    }

    @Override
    public boolean execute(Command command) throws CommandExecutorException {

        try {
            // Parsing comes first, so malformed JSON fails before anything is written. Both parse
            // and write errors become CommandExecutorException.
            Environment environment = objectMapper.readValue(command.getPayload(), Environment.class);
            persistence.persist(location, environment);
            return true;
        } catch (JsonProcessingException | PersistenceException e) {
            throw new CommandExecutorException("Couldn't store environment configuration", e);
        }
    }

    /**
     * A storage error while checking is treated as not initialized rather than thrown.
     */
    @Override
    public boolean initialized() {
        try {
            return persistence.exists(location);
        } catch (PersistenceException e) {
            return false;
        }
    }
}
