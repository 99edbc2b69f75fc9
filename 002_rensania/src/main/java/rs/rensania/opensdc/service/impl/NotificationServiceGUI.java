/*
 * Shows notifications as on-screen popups with a sound when the GUI condition holds, on top of the
 * SSE forwarding it inherits from the headless service. The constructor picks a screen corner and
 * a scroll direction from the operating system and builds a queue manager to hold the popups. The
 * overridden displayNotification is called from the parent's event handling. It resolves the
 * title, localizes the text with its arguments, builds an icon popup and then starts a beep on a
 * separate thread.
 */
package rs.rensania.opensdc.service.impl;

import com.notification.NotificationFactory;
import com.notification.NotificationManager;
import com.notification.manager.QueueManager;
import com.notification.types.IconNotification;
import com.theme.ThemePackagePresets;
import com.utils.IconUtils;
import com.utils.Time;

import java.awt.TrayIcon;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.ImageIcon;

import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.tray.OnGUI;

@Service
@Conditional(OnGUI.class)
public class NotificationServiceGUI extends NotificationServiceHeadless {

	private static final Logger LOGGER = LoggerFactory.getLogger(NotificationServiceGUI.class);

	private NotificationManager notificationManager;

	/**
	 * A single factory is built once with the dark preset theme, and every popup from this
	 * instance uses it.
	 */
	private NotificationFactory notificationFactory = new NotificationFactory(ThemePackagePresets.cleanDark());

	@Autowired
	public NotificationServiceGUI(MessageSource messageSource) {
		super(messageSource);
		
		NotificationFactory.Location location = null;
		QueueManager.ScrollDirection direction = null;
		// On Windows, popups stack from the bottom-right corner and scroll upward; on other
		// systems they stack from the top-right corner and scroll downward.
		if (SystemUtils.IS_OS_WINDOWS) {
			location = NotificationFactory.Location.SOUTHEAST;
			direction = QueueManager.ScrollDirection.NORTH;
		} else {
			location = NotificationFactory.Location.NORTHEAST;
			direction = QueueManager.ScrollDirection.SOUTH;
		}
		
		QueueManager manager = new QueueManager(location);
		manager.setScrollDirection(direction);
		
		notificationManager = manager;
	}


	private void displayNotification(String title, String text, TrayIcon.MessageType type) {
		String imagePath = null;
		// Only ERROR and WARNING get their own icon; INFO, NONE and any other type fall through to
		// the info image.
		switch (type) {
		case ERROR:
			imagePath = "/img/notify-error.png";
			break;
		case WARNING:
			imagePath = "/img/notify-warning.png";
			break;
		default:
			imagePath = "/img/notify-info.png";
			break;
		}
		ImageIcon icon = IconUtils.createIcon(imagePath, 50, 50);

		// The text is hard-wrapped at 35 characters per line before the popup is built; the popup
		// closes on click and has a fixed size of 350 by 120.
		IconNotification notification = notificationFactory.buildIconNotification(title, WordUtils.wrap(text, 35),
				icon);
		notification.setCloseOnClick(true);
		notification.setSize(350, 120);
		
		// The popup stays in the queue for five seconds, and the beep starts right after it is
		// added.
		notificationManager.addNotification(notification, Time.seconds(5));
		beep();
	}

	private void displayNotification(String title, String message, TrayIcon.MessageType type, Object... args) {
		// The raw message serves as both the lookup key and the default, so a key missing from the
		// bundle falls back to the key text itself.
		displayNotification(title, getMessage(message, args, message), type);
	}

	@Override
	protected void displayNotification(Notification notification) {
		// A null title falls back to the localized "e-sdc" entry.
		String title = (notification.getTitle() != null) ? notification.getTitle() : getMessage("e-sdc");
		displayNotification(title, notification.getText(), notification.getType(), notification.getArgs());
		LOGGER.debug("Notification sent to screen {}", notification);
	}

	/**
	 * The synchronized keyword only guards creating and starting the thread. Playback runs on the
	 * new thread, so the caller never waits for audio.
	 */
	private synchronized void beep() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Clip clip = AudioSystem.getClip();
					final URL resource = getClass().getResource("/sound/beep.wav");
					// Try-with-resources closes the stream after open and start. Any exception
					// while loading or playing the sound is logged as a warning and does not
					// affect the popup.
					try (AudioInputStream inputStream = AudioSystem.getAudioInputStream(resource)) {
						clip.open(inputStream);
						clip.start();
					} catch (Exception e) {
						LOGGER.warn("Failed to play beep sound", e);
					}
				} catch (LineUnavailableException e) {
					LOGGER.warn("Failed to play beep sound", e);
				}
			}
		}).start();
	}

}
