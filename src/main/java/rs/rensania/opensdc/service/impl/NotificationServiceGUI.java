/*
 * Shows each notification as an on-screen popup with a short beep when the app runs with a GUI. It
 * extends the headless service, whose event listener first sends the event to the SSE emitters and
 * then calls the displayNotification override here. The constructor picks where popups appear
 * based on the operating system, and the icons load after construction. Each popup is built on a
 * task from taskExecutorService, and the beep plays only if the popup was queued. One audio clip
 * is opened on first use, shared by every beep and closed at shutdown.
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

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.service.TaskExecutorService;
import rs.rensania.opensdc.task.SimpleTask;
import rs.rensania.opensdc.tray.OnGUI;

@Service
@Conditional(OnGUI.class)
public class NotificationServiceGUI extends NotificationServiceHeadless
{
	private static final Logger LOGGER = LoggerFactory.getLogger(NotificationServiceGUI.class);

	/**
	 * Filled by initIcons after construction. Because all three loads share one try, a failure
	 * leaves that icon and every icon after it null.
	 */
	private ImageIcon ICON_INFO, ICON_WARNING, ICON_ERROR;

	private TaskExecutorService taskExecutorService;
	/**
	 * Comes from the enable-notifications property and defaults to true. When false, no popup or
	 * beep is made, but SSE emitters are still notified by the parent class.
	 */
	private boolean enableNotifications;

	private NotificationManager notificationManager;
	private NotificationFactory notificationFactory;

	/**
	 * Opened by the first beep and reused by every later one; close() releases it at shutdown.
	 */
	private Clip clip;

	@Autowired
	public NotificationServiceGUI(MessageSource messageSource, TaskExecutorService taskExecutorService, @Value("${enable-notifications:true}") boolean enableNotifications) {
		super(messageSource);
		this.taskExecutorService = taskExecutorService;
		this.enableNotifications = enableNotifications;

		notificationFactory = new NotificationFactory(ThemePackagePresets.cleanDark());

		NotificationFactory.Location location = null;
		QueueManager.ScrollDirection direction = null;

		// On Windows, popups start at the south-east corner and stack upward. On other systems
		// they start at the north-east corner and stack downward.
		if (SystemUtils.IS_OS_WINDOWS)
		{
			location = NotificationFactory.Location.SOUTHEAST;
			direction = QueueManager.ScrollDirection.NORTH;
		}
		else
		{
			location = NotificationFactory.Location.NORTHEAST;
			direction = QueueManager.ScrollDirection.SOUTH;
		}

		// Only addNotification is used later, so the queue manager is kept under the
		// NotificationManager type.
		QueueManager manager = new QueueManager(location);
		manager.setScrollDirection(direction);
		notificationManager = manager;
	}

	@PostConstruct
	private void initIcons() {
		try {
			ICON_INFO = IconUtils.createIcon("/img/notify-info.png", 50, 50);
			ICON_WARNING = IconUtils.createIcon("/img/notify-warning.png", 50, 50);
			ICON_ERROR = IconUtils.createIcon("/img/notify-error.png", 50, 50);
		} catch (Exception e) {
			LOGGER.error("Failed to load one or more images", e);
		}
	}

	@PreDestroy
	private void close() {
		// clip is null if no beep was ever played or if AudioSystem.getClip failed.
		if (clip != null)
			clip.close();
	}

	/**
	 * Returns true only once the popup has been queued. Any exception from icon choice, building
	 * or queueing is logged and gives false, which stops the caller from beeping.
	 */
	private boolean displayNotification(String title, String text, TrayIcon.MessageType type)
	{
		try
		{
			ImageIcon icon;
			// A null type throws here and is caught below, so nothing is shown. ERROR and WARNING
			// get their own icons; INFO, NONE and any other type get the info icon.
			switch (type)
			{
				case ERROR:
					icon = ICON_ERROR;
					break;
				case WARNING:
					icon = ICON_WARNING;
					break;
				default:
					icon = ICON_INFO;
					break;
			}

			// The text is wrapped at 35 characters per line. The popup is fixed at 350 by 120,
			// closes on click and stays queued for 5 seconds.
			IconNotification notification = notificationFactory.buildIconNotification(title, WordUtils.wrap(text, 35), icon);
			notification.setCloseOnClick(true);
			notification.setSize(350, 120);
			notificationManager.addNotification(notification, Time.seconds(5));
			return true;
		}
		catch (Exception e)
		{
			LOGGER.warn("Failed to send notification to screen", e);
		}

		return false;
	}

	private void displayNotificationAsync(String title, String text, TrayIcon.MessageType type)
	{
		// The flag is checked on the calling thread, so no task is created while notifications are
		// off.
		if (!enableNotifications)
			return;

		// Runs as a silent SimpleTask named DisplayNotification. The beep depends on the boolean
		// returned by displayNotification.
		taskExecutorService.execute(new SimpleTask(() -> {
			if (displayNotification(title, text, type))
				beep();
		}, "DisplayNotification", true));
	}

	/**
	 * message is treated as a message key with args, and the key itself is the default text. For
	 * example, "info.certificate-expiring" with args [12] resolves through the MessageSource,
	 * while a key with no message is shown unchanged.
	 */
	private void displayNotificationAsync(String title, String message, TrayIcon.MessageType type, Object... args)
	{
		displayNotificationAsync(title, getMessage(message, args, message), type);
	}

	@Override
	protected void displayNotification(Notification notification)
	{
		// A missing title is replaced by the text resolved for key "e-sdc". A title that is
		// present is shown as given, without being resolved as a key.
		String title = notification.getTitle() != null ? notification.getTitle() : getMessage("e-sdc");
		displayNotificationAsync(title, notification.getText(), notification.getType(), notification.getArgs());
		LOGGER.debug("Notification sent to screen {}", notification);
	}

	/**
	 * synchronized, so notification tasks running at the same time cannot both create the clip or
	 * rewind and start it at once.
	 */
	private synchronized void beep()
	{
		if (clip == null)
		{
			try
			{
				// If getClip throws LineUnavailableException, clip stays null and the next beep
				// tries again. If the clip is obtained but the wav fails to load, clip stays
				// non-null and later calls use it without reloading.
				clip = AudioSystem.getClip();
				URL resource = getClass().getResource("/sound/beep.wav");
				try (AudioInputStream inputStream = AudioSystem.getAudioInputStream(resource))
				{
					clip.open(inputStream);
				}
				catch (Exception e)
				{
					LOGGER.warn("Failed to load beep sound", e);
				}

			}
			catch (LineUnavailableException e)
			{
				LOGGER.warn("Failed to play beep sound", e);
			}
		}

		if (clip != null)
		{
			try
			{
				// Rewinding to frame 0 lets each beep play from the start, since a finished clip
				// sits at its end.
				clip.setFramePosition(0);
				clip.start();
			}
			catch (Exception e)
			{
				LOGGER.warn("Failed to play beep sound", e);
			}
		}
	}
}
