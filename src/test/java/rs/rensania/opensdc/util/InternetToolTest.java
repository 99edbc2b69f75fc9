/*
 * InternetTool publishes an InternetStatusEvent only when the status changes, so two runs that
 * both find the internet available leave a single Available event. Events are collected by passing
 * the list's add method as the publisher.
 */
package rs.rensania.opensdc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import rs.rensania.opensdc.event.InternetStatusEvent;

class InternetToolTest {

	@Test
	void publishesStatusOnlyWhenItChanges() {
		List<Object> events = new ArrayList<>();
		InternetTool tool = new InternetTool(events::add, "127.0.0.1", "http://127.0.0.1:9", "http://127.0.0.1:9");
		tool.run();
		tool.run();
		assertTrue(tool.isInternetAvailable());
		assertEquals(1, events.size());
		assertEquals(InternetStatusEvent.Status.Available, ((InternetStatusEvent) events.get(0)).getStatus());
	}
}
