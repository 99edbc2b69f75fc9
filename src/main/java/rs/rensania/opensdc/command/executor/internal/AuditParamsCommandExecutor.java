/*
 * Stores or clears the audit parameters. A non-empty JSON payload is parsed into AuditParams and
 * persisted as AuditParams.json in the config directory; a null or empty payload deletes that
 * file. Parse and persistence errors become CommandExecutorException.
 */
package rs.rensania.opensdc.command.executor.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.audit.AuditParams;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.PersistenceService;

@Component
public class AuditParamsCommandExecutor implements CommandExecutor {

	private ObjectMapper objectMapper;
	private PersistenceService persistence;
	private final Location location = Location.of(Directory.CONFIG, "AuditParams.json");

	@Autowired
	public AuditParamsCommandExecutor(PersistenceService persistence, ObjectMapper mapper) {
		this.persistence = persistence;
		this.objectMapper = mapper;
	}

	@Override
	public String getType() {
		return "AuditParams";
	}

	@Override
	public void execute(Command command) throws CommandExecutorException {
		try {
			// StringUtils.isEmpty treats null and "" alike as a clear request, but a blank string
			// such as " " goes on to parsing.
			if (StringUtils.isEmpty(command.getPayload())) {
				persistence.remove(location);
				return;
			}
			// Parsing comes before persisting, so malformed JSON never overwrites the stored
			// parameters.
			AuditParams auditParams = objectMapper.readValue(command.getPayload(), AuditParams.class);
			persistence.persist(location, auditParams);
		} catch (JsonProcessingException e) {
			throw new CommandExecutorException("Failed to parse payload: " + e.getMessage(), e);
		} catch (PersistenceException e) {
			throw new CommandExecutorException("Failed to save Audit Params: " + e.getMessage(), e);
		}

	}

}
