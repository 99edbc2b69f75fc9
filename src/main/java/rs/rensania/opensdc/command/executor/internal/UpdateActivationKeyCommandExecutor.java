/*
 * Applies an UpdateActivationKey command to the activation key stored in Activation.json through
 * the persistence service. A null or empty payload deletes the stored key if one exists. Any other
 * payload is wrapped in a ValueObject and persisted. A persistence failure in either path is
 * rethrown as a CommandExecutorException, with the cause's message appended.
 */
package rs.rensania.opensdc.command.executor.internal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.service.PersistenceService;

@Component
public class UpdateActivationKeyCommandExecutor implements CommandExecutor {

	private PersistenceService persistence;
	
	@Autowired
	public UpdateActivationKeyCommandExecutor(PersistenceService persistence) {
		this.persistence = persistence;
	}
	
	@Override
	public String getType() {
		return "UpdateActivationKey";
	}

	@Override
	public void execute(Command command) throws CommandExecutorException {
		String key = command.getPayload();
		
		// Null and empty payloads both mean "clear the key", and clearing does nothing when no
		// Activation.json exists.
		if(null == key || "".equals(key)) {
			
			if(persistence.exists("Activation.json")) {
				try {
					persistence.remove("Activation.json");
				}catch(PersistenceException e) {
					throw new CommandExecutorException("Failed to remove activation key. " + e.getMessage(), e);
				}
			}
		}else {
			
			ValueObject keyValueObject = new ValueObject(key);
			
			try {
				persistence.persist("Activation.json", keyValueObject);
			}catch(PersistenceException e) {
				throw new CommandExecutorException("Failed to store new activation key. " + e.getMessage(), e);
			}
		}

	}
}
