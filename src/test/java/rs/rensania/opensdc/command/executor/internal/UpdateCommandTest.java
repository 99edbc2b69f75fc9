/*
 * Sends Update commands with each force value through RemoteService.executeCommands and watches
 * UpdateService: "immediately" downloads from a local HTTP server, "true" only saves the request
 * to update.json, and "false" only publishes an update-available notification. A fresh server for
 * each test records every request line, so a test can prove whether anything was downloaded. Saved
 * request and zip are deleted after each test so that no state carries over.
 */
package rs.rensania.opensdc.command.executor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.MessageSource;

import com.sun.net.httpserver.HttpServer;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.model.command.internal.CommandExecutionResult;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.RemoteService;
import rs.rensania.opensdc.service.UpdateService;

/**
 * The vendor's Update command as RemoteService dispatches it, with the update served on 127.0.0.1.
 * The test JVM must not exit: a downloaded update that unpacks would stop the program, so "immediately" gets a zip the unpacker refuses.
 */
class UpdateCommandTest extends StandInTest {

	@Autowired
	private RemoteService remoteService;
	@Autowired
	private UpdateService updateService;
	@Autowired
	private ConfigService configService;
	@Autowired
	private MessageSource messages;
	@Autowired
	private ApplicationEventPublisher publisher;

	private HttpServer server;
	/**
	 * The server's handler thread adds to this list while the test thread reads it, hence a
	 * thread-safe list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private File updateDir;

	@BeforeEach
	void serveUpdate() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// The only entry's path begins with ../, so unpacking it would land beside the update
			// folder, not inside it.
			out.putNextEntry(new ZipEntry("../test-outside.txt"));
			out.write("outside".getBytes());
		}
		// Port 0 lets the system choose a free port; update() reads it back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			// A length of -1 sends no body, which is what a HEAD request expects; other methods
			// get the whole zip with its exact length.
			exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : zip.size());
			exchange.getResponseBody().write(zip.toByteArray());
			exchange.close();
		});
		server.start();
		// TEMP_DIRECTORY is a format pattern filled with the application name; update.json and
		// update.zip are looked for in the resulting folder.
		updateDir = new File(String.format(UpdateService.TEMP_DIRECTORY, configService.getApplicationName()));
	}

	@AfterEach
	void cleanUp() {
		server.stop(0);
		new File(updateDir, "update.json").delete();
		new File(updateDir, "update.zip").delete();
	}

	private CommandExecutionResult update(String name, String force) {
		// The link's file name is the command id, so a download shows in requests as, for example,
		// GET /now.zip.
		String payload = String.format("{\"link\":\"http://127.0.0.1:%d/%s.zip\",\"force\":\"%s\"}", server.getAddress().getPort(), name, force);
		// One command goes in, so the one result is taken.
		return remoteService.executeCommands(List.of(new Command(name, "Update", payload, "AB12CD34", true))).get(0);
	}

	@Test
	void immediatelyDownloadsAndUnpacksNowAndAZipSlipIsRefused() throws Exception {
		assertTrue(update("now", "immediately").isSuccess());
		// The command reports success while the download is still running, so isUpdating is true
		// at once and the test waits up to 20 seconds for it to end.
		assertTrue(updateService.isUpdating());
		await(() -> !updateService.isUpdating(), 20);
		assertFalse(updateService.isUpdating());
		assertTrue(requests.contains("GET /now.zip"), requests.toString());
		assertTrue(new File(updateDir, "update.zip").exists());
		// The climbing entry would resolve to test-outside.txt in the parent folder; its absence
		// shows the entry was not written.
		assertFalse(new File(updateDir.getParentFile(), "test-outside.txt").exists());
		assertFalse(new File(updateDir, "update.json").exists());
	}

	@Test
	void trueIsSavedForTheNextStart() throws Exception {
		assertTrue(update("next", "true").isSuccess());
		// The saved request keeps the link and the force value as sent.
		String saved = Files.readString(new File(updateDir, "update.json").toPath());
		assertTrue(saved.contains("/next.zip") && saved.contains("\"force\":\"true\""), saved);
		assertFalse(updateService.isUpdating());
		// An empty request list proves nothing was downloaded.
		assertEquals(List.of(), requests);
	}

	@Test
	void falseOnlyOffersTheUpdate() throws Exception {
		HttpRequest subscribe = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18888/extension/v3/notifications")).build();
		CompletableFuture<HttpResponse<Stream<String>>> feed = HttpClient.newHttpClient().sendAsync(subscribe, BodyHandlers.ofLines());
		for (int i = 0; i < 50 && !feed.isDone(); i++) { // the feed's headers come with its first event
			publisher.publishEvent(Notification.info("e-sdc", this));
			Thread.sleep(200);
		}
		// The offer is recognised by the resolved text of info.update-available, so the check
		// follows changes to the message bundle.
		String text = messages.getMessage("info.update-available", null, null);
		// The filter is attached before the command is sent, so the offer event is read from the
		// live stream; findFirst blocks this async task until a matching line arrives.
		CompletableFuture<String> offered = feed.thenApplyAsync(r -> r.body().filter(line -> line.contains(text)).findFirst().get());
		assertTrue(update("offer", "false").isSuccess());
		// Server-sent events carry their payload on lines that begin with data:.
		assertTrue(offered.get(10, TimeUnit.SECONDS).startsWith("data:"));
		// Closing the line stream ends the subscription.
		feed.get().body().close();
		assertFalse(updateService.isUpdating());
		// Neither saved for the next start nor downloaded.
		assertFalse(new File(updateDir, "update.json").exists());
		assertEquals(List.of(), requests);
	}
}
