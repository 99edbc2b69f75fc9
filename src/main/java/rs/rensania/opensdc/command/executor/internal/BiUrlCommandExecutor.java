/*
 * Saves or clears the BI URL setting kept in BI.json in the config directory. An empty payload
 * removes the file; otherwise the payload is checked as a URL and stored wrapped in a ValueObject.
 */
package rs.rensania.opensdc.command.executor.internal;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.exception.PersistenceException;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.PersistenceService;

@Component
public class BiUrlCommandExecutor implements CommandExecutor {

	private PersistenceService persistence;

	@Autowired
	public BiUrlCommandExecutor(PersistenceService persistence) {
		this.persistence = persistence;

	}

	@Override
	public String getType() {
		return "BiUrl";
	}

	@Override
	public void execute(Command command) throws CommandExecutorException {
		String url = command.getPayload();
		try {
			Location location = Location.of(Directory.CONFIG, "BI.json");
			if (StringUtils.isEmpty(url)) {
				persistence.remove(location);
				return;
			}
			// Built only to validate the text. A value with no protocol, such as "example.com",
			// throws MalformedURLException, so nothing is written.
			new URL(url);
			ValueObject object = new ValueObject(url);
			persistence.persist(location, object);
		} catch (PersistenceException | MalformedURLException e) {
			throw new CommandExecutorException("Failed to update BI URL: " + e.getMessage(), e);
		}
	}

}
