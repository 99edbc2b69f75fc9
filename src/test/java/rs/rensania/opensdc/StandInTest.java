package rs.rensania.opensdc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;

import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.SDCActivationService;

/**
 * The whole program as OpenSDC joins it, headless, on the stand-ins of stubs/ (stubs/start.sh must run).
 * Every test that needs the card extends this class, so that one context (one card listener) serves them all.
 * The licence check stays in force in the program: the tests begin behind it, with their own SDCActivationService.
 */
@SpringBootTest(classes = OpenSDC.class, webEnvironment = WebEnvironment.DEFINED_PORT,
		properties = { "server.port=18888", "data-directory=target/it-data", "spring.main.allow-bean-definition-overriding=true" })
@TestPropertySource(locations = "file:stubs/stubs.properties")
public abstract class StandInTest {

	public static final String PIN = "1234";

	// The mocked beans are part of Spring's cached context key. A subclass that declares another
	// @MockBean gets a second context, and with it a second card listener.
	@MockBean
	protected SDCActivationService activationService;

	@Autowired
	protected CardService cardService;

	@Autowired
	protected TestRestTemplate rest;

	/** Waits for the inserted card, then enters the PIN: the card is Active. */
	protected void activeCard() throws InterruptedException {
		// await returns silently on timeout. Only the final wait is followed by a check in the
		// callers.
		await(() -> cardService.getState() != CardService.State.Inactive, 30);
		// An already Active card is not asked for the PIN again.
		if (cardService.getState() != CardService.State.Active) {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			// A correct PIN is answered with the JSON string "0100".
			assertEquals("\"0100\"", rest.postForObject("/api/v3/pin", new HttpEntity<>("\"" + PIN + "\"", headers), String.class));
		}
		await(() -> cardService.getState() == CardService.State.Active, 30);
	}

	// This never fails by itself. It polls seconds x 10 times at 100 ms, so 30 gives about 3 s.
	protected static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}
}
