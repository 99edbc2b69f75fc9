/*
 * Shows a JSON-described message in its own window. The payload is parsed into Message and an icon
 * is chosen from its type. A MessageFrame is then built with the title, the text and a localized
 * close label, given the application icon and name, and centered on screen. Any failure along the
 * way, parsing included, is wrapped in CommandExecutorException.
 */
package rs.rensania.opensdc.command.executor.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.utils.IconUtils;

import javax.swing.ImageIcon;
import javax.swing.WindowConstants;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.exception.CommandExecutorException;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.TrayService;
import rs.rensania.opensdc.ui.MessageFrame;

@Component
public class ShowMessageCommandExecutor implements CommandExecutor {

	private ConfigService configService;
	private MessageSource messageSoruce;
	private ObjectMapper objectMapper;

	@Autowired
	public ShowMessageCommandExecutor(ConfigService configService, MessageSource messageSource,
			ObjectMapper objectMapper) {
		this.configService = configService;
		this.messageSoruce = messageSource;
		this.objectMapper = objectMapper;
	}

	@Override
	public String getType() {
		return "ShowMessage";
	}

	@Override
	public void execute(Command command) throws CommandExecutorException {
		try {
			Message message = objectMapper.readValue(command.getPayload(), Message.class);
			MessageFrame frame = new MessageFrame(getIcon(message.getMessageType()), message.getTitle(),
					message.getText(), messageSoruce.getMessage("close", null, null));
			// Closing the window disposes only this frame, not the application.
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			frame.setIconImage(TrayService.ICON_32);
			// The window title is set to the application name from ConfigService.
			frame.setTitle(configService.getApplicationName());
			// A null reference component centers the frame on the screen.
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		} catch (Exception e) {
			throw new CommandExecutorException("Failed to show message: " + e.getMessage(), e);
		}

	}

	private ImageIcon getIcon(String type) {
		String imagePath = null;
		// Only the exact, case-sensitive "Warning" gets the warning icon; "Info" and any other
		// value get the info icon. A null type makes the switch throw NullPointerException, which
		// execute wraps.
		switch (type) {
		case "Warning":
			imagePath = "/img/notify-warning.png";
			break;
		case "Info":
			imagePath = "/img/notify-info.png";
			break;
		default:
			imagePath = "/img/notify-info.png";
			break;
		}
		// Icons are scaled to 50 by 50 pixels.
		return IconUtils.createIcon(imagePath, 50, 50);
	}

	public static class Message {
		private String messageType;
		private String title;
		private String text;

		public String getMessageType() {
			return messageType;
		}

		public String getTitle() {
			return title;
		}

		public String getText() {
			return text;
		}

	}

}
