/*
 * Subscribes to the notification stream over HTTP and publishes a Notification until a line with
 * its formatted text arrives. It then compares that line with the expected JSON event.
 */
package rs.rensania.opensdc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.MessageSource;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.opensdc.event.Notification;

/** Server-sent events: a subscriber of /extension/v3/notifications receives each Notification event with its texts, formatted with its arguments. */
class NotificationFeedTest extends StandInTest {

	@Autowired
	private ApplicationEventPublisher publisher;
	@Autowired
	private MessageSource messages;

	@Test
	void subscriberReceivesPublishedNotification() throws Exception {
		HttpRequest subscribe = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18888/extension/v3/notifications")).build();
		CompletableFuture<HttpResponse<Stream<String>>> feed = HttpClient.newHttpClient().sendAsync(subscribe, BodyHandlers.ofLines());
		// Formatted with the same argument, POS, that the published Notification carries.
		String text = messages.getMessage("agent.error.printer-not-found", new Object[] { "POS" }, null);
		// Runs off the HTTP client's threads and blocks reading lines until one contains the text;
		// if the stream ends first, get throws.
		CompletableFuture<String> received = feed.thenApplyAsync(r -> r.body().filter(line -> line.contains(text)).findFirst().get());
		// the feed's headers come with its first event, so publish until the subscriber has one
		for (int i = 0; i < 50 && !received.isDone(); i++) {
			publisher.publishEvent(Notification.warning("execute-update", "agent.error.printer-not-found", this).withArgs("POS"));
			Thread.sleep(200);
		}
		// Every publish yields the same line, so the first match must be exactly a data field
		// holding the type, a title from the execute-update message, and the text. received.get
		// fails after 1 s if none came.
		assertEquals(String.format("data:{\"type\":\"WARNING\",\"title\":\"%s\",\"text\":\"%s\"}",
				messages.getMessage("execute-update", null, null), text), received.get(1, TimeUnit.SECONDS));
		feed.get().body().close();
	}
}
