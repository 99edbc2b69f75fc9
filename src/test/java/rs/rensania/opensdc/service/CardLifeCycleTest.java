/*
 * Drives the card through removal, insertion and PIN entry with the stubs scripts and checks that
 * the services follow. Removal must uninitialize persistence, configuration and security.
 * Insertion must restore directories, configuration and the computed clock while the card is
 * Locked. The PIN must make the card Active and send a status update that shows in taxcore.log.
 * The second test appends limit=0 to the card state file so the PIN answers 2210, then restores
 * the file and an active card in finally.
 */
package rs.rensania.opensdc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.opensdc.listener.AppStateMonitor;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.service.CardService.State;

/** The card pulled out of and put back into the virtual reader (stubs/card-remove.sh, card-insert.sh), then the PIN. */
class CardLifeCycleTest extends StandInTest {

	/**
	 * Changed by the second test and written back from the saved content afterwards.
	 */
	private static final Path CARD_STATE = Paths.get("stubs/run/card-state.properties");

	@Autowired
	private PersistenceService persistence;
	@Autowired
	private ConfigService configService;
	@Autowired
	private SecurityService securityService;
	@Autowired
	private ClockService clockService;
	@Autowired
	private AppStateMonitor appStateMonitor;

	/**
	 * Runs one stubs script, which must exit with 0, then waits up to 30 for the expected state;
	 * the assertion after the wait names the state reached if the wait ended without it.
	 */
	private void card(String script, State expected) throws Exception {
		assertEquals(0, new ProcessBuilder("stubs/" + script).inheritIO().start().waitFor());
		await(() -> cardService.getState() == expected, 30);
		assertEquals(expected, cardService.getState());
	}

	/**
	 * Posts the PIN as a JSON string and returns the raw body, so results are compared with their
	 * quotes, e.g. "0100".
	 */
	private String pin() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return rest.postForObject("/api/v3/pin", new HttpEntity<>("\"" + PIN + "\"", headers), String.class);
	}

	@Test
	void removalClearsInsertionLocksThePinActivates() throws Exception {
		activeCard();
		card("card-remove.sh", State.Inactive);
		await(() -> !persistence.isInitialized(), 10);
		assertFalse(persistence.isInitialized());
		assertFalse(configService.isInitialized());
		assertFalse(securityService.isInitialized());

		// The log's size before insertion; logSince reads only from this size on, so older status
		// lines cannot satisfy the check.
		long logged = Files.size(TaxCoreTest.RUN.resolve("taxcore.log"));
		card("card-insert.sh", State.Locked);
		await(configService::isInitialized, 10);
		assertTrue(persistence.getDirectory(Directory.AUDIT_PENDING).isDirectory());
		assertTrue(configService.isInitialized());
		await(clockService::isComputed, 10);
		assertTrue(clockService.isComputed());
		assertTrue(rest.getForObject("/api/v3/status", String.class).contains("1500"));

		assertEquals("\"0100\"", pin());
		assertEquals(State.Active, cardService.getState());
		assertTrue(securityService.isInitialized());
		// the stored configuration clears the warning that the card's Locked state set
		assertFalse(appStateMonitor.getState().getWarnings().contains("configuration-missing"), appStateMonitor.getState().toString());
		await(() -> {
			try {
				return TaxCoreTest.logSince(logged).contains("PUT /api/v3/sdc/status token=");
			} catch (Exception e) {
				return false;
			}
		}, 10);
		String after = TaxCoreTest.logSince(logged);
		// (?s) lets .* cross line ends; the logged status update must carry a token followed by
		// true.
		assertTrue(after.matches("(?s).*PUT /api/v3/sdc/status token=\\S+ true.*"), after);
		assertFalse(securityService.isTokenExpired());
	}

	@Test
	void aFullCardAsksForAnAudit() throws Exception {
		activeCard();
		card("card-remove.sh", State.Inactive);
		String saved = Files.readString(CARD_STATE);
		try {
			// limit=0 is appended to the saved properties; the card then answers the PIN with
			// 2210.
			Files.writeString(CARD_STATE, saved + "limit=0\n");
			card("card-insert.sh", State.Locked);
			assertEquals("\"2210\"", pin());
			card("card-remove.sh", State.Inactive);
		} finally {
			// Removes the card again without checking the exit code, then restores the saved
			// properties and an active card whether or not the try block passed.
			new ProcessBuilder("stubs/card-remove.sh").inheritIO().start().waitFor();
			Files.writeString(CARD_STATE, saved);
			card("card-insert.sh", State.Locked);
			activeCard();
		}
	}
}
