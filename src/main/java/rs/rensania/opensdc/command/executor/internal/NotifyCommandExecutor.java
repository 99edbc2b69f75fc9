/*
 * Turns a JSON payload with a type and a text into a Notification application event. The type name
 * is mapped onto an AWT tray MessageType, with INFO as the fallback.
 */
package rs.rensania.opensdc.command.executor.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.TrayIcon.MessageType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.model.command.internal.Command;

@Component
public class NotifyCommandExecutor implements CommandExecutor {

	private ObjectMapper mapper;
	private ApplicationEventPublisher eventPublisher;

	@Autowired
	public NotifyCommandExecutor(ObjectMapper mapper, ApplicationEventPublisher eventPublisher) {
		this.mapper = mapper;
		this.eventPublisher = eventPublisher;
	}

	@Override
	public String getType() {
		return "Notify";
	}

	@Override
	public void execute(Command command) throws CommandExecutorException {
		try {
			NotifyConfig config = mapper.readValue(command.getPayload(), NotifyConfig.class);
			MessageType type = getMessageType(config.getType());
			// The executor itself is passed as the event source.
			eventPublisher.publishEvent(Notification.create(config.getText(), type, this));
		} catch (JsonProcessingException e) {
			throw new CommandExecutorException("Failed to parse payload: " + e.getMessage(), e);
		}
	}

	/**
	 * Matches enum names case-insensitively and stops at the first hit, e.g. "warning" gives
	 * WARNING. A null or unknown name such as "alert" falls back to INFO.
	 */
	private MessageType getMessageType(String type) {
		MessageType mType = null;
		MessageType[] values = MessageType.values();
		for (int i = 0; i < values.length && mType == null; i++) {
			if (values[i].name()
				.equalsIgnoreCase(type)) {
				mType = values[i];
			}
		}
		if (mType == null) {
			mType = MessageType.INFO;
		}
		return mType;
	}

	public static class NotifyConfig {
		private String type;
		private String text;

		public String getType() {
			return type;
		}

		public String getText() {
			return text;
		}
	}

}
