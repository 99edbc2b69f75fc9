/*
 * Starts the full application through the shared base class, brings the card to Active, then
 * checks that the attention endpoint answers 200 and that the generated API docs list a path from
 * each of the three APIs.
 */
package rs.rensania.opensdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/** The whole Spring context starts headless, with the agent, and its APIs answer. */
class OpenSDCTest extends StandInTest {

	@Test
	void startsWithTheThreeApis() throws Exception {
		activeCard();
		ResponseEntity<String> attention = rest.getForEntity("/api/v3/attention", String.class);
		assertEquals(200, attention.getStatusCodeValue());
		String docs = rest.getForObject("/v2/api-docs", String.class);
		assertTrue(docs.contains("/api/v3/invoices") && docs.contains("/extension/v3/subject") && docs.contains("/agent/v3/invoices"), docs);
	}
}
