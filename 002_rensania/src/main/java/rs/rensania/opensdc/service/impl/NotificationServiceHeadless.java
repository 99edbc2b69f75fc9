/*
 * Relays application notifications to browser clients over server-sent events when the app runs
 * headless. Notification events come in directly, and card state changes arrive as info
 * notifications. Both go through onNotification, which queues a send to every registered
 * SseEmitter and then calls the displayNotification hook. Any emitter whose send throws is dropped
 * after that broadcast.
 */
package rs.rensania.opensdc.service.impl;

import java.awt.TrayIcon;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.event.StateChangeEvent;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.NotificationService;
import rs.rensania.opensdc.tray.OnHeadless;

@Service
@Conditional(OnHeadless.class)
public class NotificationServiceHeadless implements NotificationService {

	/**
	 * One worker thread runs every broadcast, so sends do not block the event publisher and go out
	 * in the order notifications arrive.
	 */
	private final ExecutorService sseExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Copy-on-write lets emitters be added or removed from other threads while a broadcast
	 * iterates its snapshot.
	 */
	private final List<SseEmitter> emitters = new CopyOnWriteArrayList<>();

	private final MessageSource messageSource;

	@Autowired
	public NotificationServiceHeadless(MessageSource messageSource) {
		this.messageSource = messageSource;
	}


	@Override
	public void addEmitter(final SseEmitter emitter) {
		emitters.add(emitter);
	}

	@Override
	public void removeEmitter(final SseEmitter emitter) {
		emitters.remove(emitter);
	}

	protected String getMessage(String message, Object[] args, String defaultMessage) {
		// Passes a null locale to the MessageSource along with the key, arguments and fallback
		// text.
		return messageSource.getMessage(message, args, defaultMessage, null);
	}

	protected String getMessage(String message) {
		return getMessage(message, null, null);
	}

	protected void notifyEmitters(Notification notification) {
		sseExecutor.execute(() -> {
			// Failed emitters are collected and removed only after the loop, so the list is not
			// changed mid-iteration.
			List<SseEmitter> deadEmitters = new ArrayList<>();
			emitters.forEach(emitter -> {
				try {
					// A missing title falls back to the key e-sdc. Title and text are resolved for
					// each emitter inside the try, so any exception here also marks that emitter
					// dead.
					emitter.send(SseEmitter.event().data(new NotificationDTO(notification.getType(),
							getMessage(notification.getTitle() != null ? notification.getTitle() : "e-sdc"),
							getMessage(notification.getText(), notification.getArgs(), null))));
				} catch (Exception e) {
					deadEmitters.add(emitter);
				}
			});
			emitters.removeAll(deadEmitters);
		});
	}

	@EventListener
	private void onNotification(Notification notification) {
		notifyEmitters(notification);
		displayNotification(notification);
	}

	@EventListener
	private void onStateChange(StateChangeEvent event) {
		// Only Inactive, Locked and Active produce a notification, and any other state is ignored.
		// Calling onNotification directly reaches the emitters without republishing an event.
		if (event.getState() == CardService.State.Inactive) {
			onNotification(Notification.info("state.inactive", this));
		} else if (event.getState() == CardService.State.Locked) {
			onNotification(Notification.info("state.locked", this));
		} else if (event.getState() == CardService.State.Active) {
			onNotification(Notification.info("state.active", this));
		}
	}

	/**
	 * Empty hook, run after each broadcast is queued, that subclasses can override to show the
	 * notification locally.
	 */
	protected void displayNotification(Notification notification) {
	}

	/**
	 * Payload sent as each SSE event's data: the notification type plus the resolved title and
	 * text.
	 */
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
