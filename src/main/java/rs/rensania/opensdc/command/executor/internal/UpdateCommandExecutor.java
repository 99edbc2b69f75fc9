/*
 * Applies an "Update" command whose payload is JSON holding a download link and a force mode.
 * execute parses the payload into an UpdateConfig and skips it when it equals the last accepted
 * one. Otherwise it validates the link, remembers the config and acts on the force mode:
 * "immediately" starts a download through UpdateService, "true" writes the config to a file, and
 * any other value does neither. Every accepted command then publishes an update-available event
 * and an info notification.
 */
package rs.rensania.opensdc.command.executor.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.event.UpdateAvailableEvent;
import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.UpdateService;

@Component
public class UpdateCommandExecutor implements CommandExecutor {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateCommandExecutor.class);

    private ObjectMapper mapper;
    private ApplicationEventPublisher eventPublisher;
    private ConfigService configService;
    private UpdateService updateService;
    /**
     * The last config whose link passed the URL check, null until then; execute compares each new
     * payload with it to ignore repeats.
     */
    private UpdateConfig config;
    
    @Autowired
    public UpdateCommandExecutor(ConfigService configService,
                                 ApplicationEventPublisher eventPublisher,
                                 ObjectMapper mapper, UpdateService updateService) {
        this.mapper = mapper;
        this.configService = configService;
        this.eventPublisher = eventPublisher;
        this.updateService = updateService;
    }

	@Override
	public String getType() {
		return "Update";
	}

	@Override
	public void execute(Command command) throws CommandExecutorException {
		try {
			UpdateConfig config = mapper.readValue(command.getPayload(), UpdateConfig.class);
			// Equality covers link and force, so the same link with a different force mode counts
			// as new and is processed again.
			if (this.config != null && this.config.equals(config)) {
				return;
			}
			
			// The URL is built before the field is updated, so a malformed link throws and the
			// previously accepted config stays in place.
			URL link = new URL(config.getLink());
			this.config = config;

			if ("immediately".equals(config.getForce())) {
				updateService.downloadUpdate(link, true);
			} else if ("true".equals(config.getForce())) {
				// The directory is created first so that the config file written below has a
				// parent directory.
				File tempDir = new File(String.format(UpdateService.TEMP_DIRECTORY, configService.getApplicationName()));
				if (!tempDir.exists()) {
					tempDir.mkdirs();
				}
				try {
					// A write failure is only logged, and the events below are still published.
					mapper.writeValue(new File(String.format(UpdateService.UPDATE_CONFIG, configService.getApplicationName())), config);
				} catch (IOException e) {
					LOGGER.error("Failed to save update configuration: " + e.getMessage(), e);
				}
			}
			
			// Reached for every force mode, "false" included, once the config differs from the
			// last one.
			eventPublisher.publishEvent(new UpdateAvailableEvent(this, link));
            eventPublisher.publishEvent(Notification.info("info.update-available", this));
		} catch (MalformedURLException e) {
			throw new CommandExecutorException("Invalid update link: " + e.getMessage(), e);
		} catch (JsonProcessingException e) {
			throw new CommandExecutorException("Failed to parse payload: " + e.getMessage(), e);
		}
	}
    
	public static class UpdateConfig {
		public static final String FORCE_FALSE = "false";
		public static final String FORCE_TRUE = "true";
		public static final String FORCE_IMMEDIATELY = "immediately";

		/** Update URL link. */
		private String link;
		
		private String force;
		
		public UpdateConfig() {
			// A payload without a force property keeps this value, which execute handles as
			// neither download nor save.
			this.force = FORCE_FALSE; // default value
		}

		public String getLink() {
			return link;
		}

		public String getForce() {
			return force;
		}

		@Override
		public String toString() {
			return String.format("Config [link=%s, force=%s]", link, force);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((force == null) ? 0 : force.hashCode());
			result = prime * result + ((link == null) ? 0 : link.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UpdateConfig other = (UpdateConfig) obj;
			if (force == null) {
				if (other.force != null)
					return false;
			} else if (!force.equals(other.force))
				return false;
			if (link == null) {
				if (other.link != null)
					return false;
			} else if (!link.equals(other.link))
				return false;
			return true;
		}
	}
}
