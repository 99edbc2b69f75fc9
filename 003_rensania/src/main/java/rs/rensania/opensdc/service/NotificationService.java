package rs.rensania.opensdc.service;

import com.notification.NotificationFactory;
import com.notification.NotificationManager;
import com.notification.manager.QueueManager;
import com.notification.types.IconNotification;
import com.theme.ThemePackagePresets;
import com.utils.IconUtils;
import com.utils.Time;

import java.awt.TrayIcon;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.event.StateChangeEvent;

/**
 * This is the primary notification service that will be used by the application.
 * The way this service works is that it will listen to the events emitted by the Spring Event Listener.
 * When an event is caught, then it will show a notification window displaying it to the user.
 */
@Service
public class NotificationService {

	//<---------------------------- Constants --------------->
	private final static Logger LOGGER = LoggerFactory.getLogger(NotificationService.class);
	
	//<---------------------------- Variables --------------->
	//<------- Objects
	private NotificationManager notificationManager;
	private NotificationFactory notificationFactory;
	
    final List<SseEmitter> emitters = new CopyOnWriteArrayList<>();
    ExecutorService sseExecutor = Executors.newSingleThreadExecutor();
	//<------------------ Objects
	private MessageSource messageSource;
	
	//<---------------------------- Constructors --------------->
	@Autowired
	public NotificationService(MessageSource messageSource) {
		super();
		
		//Set local messageSource:
		this.messageSource = messageSource;
		//Create notification factory:
		//Initialize notification factory
		this.notificationFactory = new NotificationFactory(ThemePackagePresets.cleanDark());
		
		NotificationFactory.Location loc = null;
		QueueManager.ScrollDirection direction = null;
		if(SystemUtils.IS_OS_WINDOWS) {
			loc = NotificationFactory.Location.SOUTHEAST;
			direction = QueueManager.ScrollDirection.NORTH;
		} else {
			loc = NotificationFactory.Location.NORTHEAST;
			direction = QueueManager.ScrollDirection.SOUTH;
		}
		final QueueManager manager = new QueueManager(loc);
		manager.setScrollDirection(direction);
		
		this.notificationManager = manager;
	}

	
	//<---------------------------- Methods --------------->
	/**
	 * internal method for grabbing a message
	 */
	private String getMessage(String message) {
		return messageSource.getMessage(message, null, null);
	}
	
	
	
	/**
	 * Listens for state changes, if a state change has been emitted, then it will alert the user that
	 * the state has been changed.
	 */
	@EventListener
	private void onStateChange(StateChangeEvent event) {
		//Show an info message or warning message:
		if(event.getState() == CardService.State.Inactive)
			showInfoMessage("state.inactive");
		else if(event.getState() == CardService.State.Locked)
			showInfoMessage("state.locked");
		else if(event.getState() == CardService.State.Active)
			showInfoMessage("state.active");
		
	}
	
	@EventListener
	private void onNotification(Notification notification) {
		//If title is null, use e-sdc as default.
		String title = notification.getTitle() != null ? notification.getTitle() : getMessage("e-sdc");
		
		showMessage(title, notification.getText(), notification.getType(), notification.getArgs());
		//Forward the notification to the SSE clients
        notifyEmitters(notification);
        LOGGER.debug("Notification sent {}", notification);
	}
	
	private void showMessage(String title, String message, TrayIcon.MessageType type, Object... args) {
		displayMessage(title, messageSource.getMessage(message, args, null), type);
	}
	
	private void showInfoMessage(String message) {
		onNotification(Notification.info(message, this));
	}
	
	/**
	 * Displays the given message to the user so information can be relayed to the user.
	 */
	private void displayMessage(String title, String text, TrayIcon.MessageType type){
		String imagePath = null;
		switch (type) {
		case ERROR:
			imagePath = "/notify-error.png";
			break;
		case WARNING:
			imagePath = "/notify-warning.png";
			break;
		default:
			imagePath = "/notify-info.png";
			break;
		}
		
		ImageIcon icon = IconUtils.createIcon(imagePath, 50, 50);
		
		IconNotification notification = notificationFactory.buildIconNotification(title, WordUtils.wrap(text, 35),
				icon);
		//Setup notification size and feature flags
		notification.setCloseOnClick(true);
		notification.setSize(350, 120);
		//Add the notification to the queue
		this.notificationManager.addNotification(notification, Time.seconds(5.0));
		
		beep();
	}
	
	/**
	 * Plays the bundled beep sound on a background thread.
	 */
	private synchronized void beep() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Clip c = AudioSystem.getClip();
					final URL resource = this.getClass().getClassLoader().getResource("rs/rensania/opensdc/tray/impl/beep.wav");
					// Open an audio input stream.
					try (AudioInputStream stream = AudioSystem.getAudioInputStream(resource)){
						c.open(stream);
						c.start();
					}catch (Exception e) {
						LOGGER.warn("Failed to play beep sound", e);
					}
					
				}catch (LineUnavailableException e) {
					LOGGER.warn("Failed to play beep sound", e);
				}
				
			}
		}).start();
	}

	//<------------------------------- SSE Emitters ------------->
    public void addEmitter(final SseEmitter emitter) {
        emitters.add(emitter);
    }
    
    public void removeEmitter(final SseEmitter emitter) {
        emitters.remove(emitter);
    }
    
	private void notifyEmitters(Notification notification) {
        sseExecutor.execute(() -> {
            List<SseEmitter> deadEmitters = new ArrayList<>();
            emitters.forEach(emitter -> {
				try {
					emitter.send(SseEmitter.event().data(
							new NotificationDTO(notification.getType(),
									getMessage(notification.getTitle() != null ? notification.getTitle() : "e-sdc"),
									messageSource.getMessage(notification.getText(), notification.getArgs(), null))));
				} catch (Exception e) {
					deadEmitters.add(emitter);
				}
            });
            emitters.removeAll(deadEmitters);
        });
    }
	
	public static class NotificationDTO {
		
		private TrayIcon.MessageType type;
		private String title;
		private String text;
		
		public NotificationDTO(TrayIcon.MessageType type, String title, String text) {
			this.type = type;
			this.title = title;
			this.text = text;
		}
		
		public TrayIcon.MessageType getType() {
			return type;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getText() {
			return text;
		}
		
	}

}
