/*
 * Sets the serial number from a command payload, generating one when the payload is null or empty,
 * stores it as a ValueObject in Serial.json and then asks ConfigService to refresh.
 */
package rs.rensania.opensdc.command.executor.internal;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.PersistenceService;

@Component
public class UpdateSerialCommandExecutor implements CommandExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateSerialCommandExecutor.class);

    private PersistenceService persistence;
    private ConfigService configService;

    @Autowired
    public UpdateSerialCommandExecutor(PersistenceService persistence, ConfigService configService) {
        this.persistence = persistence;
        this.configService = configService;
    }

    @Override
    public String getType() {
        return "UpdateSerialNumber";
    }

    @Override
    public void execute(Command command) throws CommandExecutorException {
        String serial = command.getPayload();
        if (serial == null || serial.isEmpty()) {
            try {
                // A missing or empty payload gets a random 12-character alphanumeric serial,
                // upper-cased, e.g. a1b2c3d4e5f6 becomes A1B2C3D4E5F6.
                serial = RandomStringUtils.randomAlphanumeric(12).toUpperCase();
            } catch (Throwable e) {
                throw new CommandExecutorException("Failed to generate new serial number: " + e.getMessage(), e);
            }
        } else if (serial.length() > 12) {
            serial = serial.substring(0, 12);
        }
        if (serial != null && ! serial.isEmpty()) {
            try {
                persistence.persist("Serial.json", new ValueObject(serial));
                LOGGER.debug("Serial number successfully updated [{}]", serial);
                // The refresh runs only after the write succeeds; a failed write throws before
                // reaching it.
                configService.refresh();
            } catch (PersistenceException e) {
                throw new CommandExecutorException("Failed to store new serial number: " + e.getMessage(), e);
            }
        }
    }

}
