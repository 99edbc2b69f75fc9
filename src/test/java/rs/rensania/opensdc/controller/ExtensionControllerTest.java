/*
 * Calls the extension API with an Active card: the status-code list and the card subject, which
 * must match the certificate, then the daily and periodic reports while the reports switch file
 * exists.
 */
package rs.rensania.opensdc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.opensdc.model.security.Subject;

/** The extension API /extension/v3 on the card stand-in (its notifications feed: NotificationFeedTest). */
class ExtensionControllerTest extends StandInTest {

	/**
	 * Headers are passed as name, value pairs, so their count must be even.
	 */
	private ResponseEntity<JsonNode> get(String path, String... headers) {
		HttpHeaders h = new HttpHeaders();
		for (int i = 0; i < headers.length; i += 2) {
			h.add(headers[i], headers[i + 1]);
		}
		return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(h), JsonNode.class);
	}

	@Test
	void listsStatusCodesAndCardSubject() throws Exception {
		activeCard();
		String codes = rest.getForObject("/extension/v3/status-codes", String.class);
		// Codes are listed one per CRLF line, each followed by a tab; two codes are looked for
		// right after a line break.
		assertTrue(codes.contains("\r\n2130\t") && codes.contains("\r\n1500\t"), codes);
		Subject subject = cardService.getCertificateInfo().getSubject();
		JsonNode answer = get("/extension/v3/subject").getBody();
		assertEquals(subject.getSerialNumber(), answer.get("uid").asText());
		assertEquals(subject.getTin(), answer.get("tin").asText());
	}

	@Test
	void answersReportsWhenActivated() throws Exception {
		activeCard();
		File activation = new File("config/report.properties");
		// The file is created only if absent and deleted only if this test created it, so an
		// existing one is left in place.
		boolean activated = activation.createNewFile();
		try {
			JsonNode overview = get("/extension/v3/reports/daily").getBody();
			// Without CloseDay the daily report has number 0 but a non-empty journal; with
			// CloseDay true it gets a positive number.
			assertTrue(overview.path("number").asInt() == 0 && overview.get("journal").asText().length() > 0, overview.toString());
			assertTrue(get("/extension/v3/reports/daily", "CloseDay", "true").getBody().get("number").asInt() > 0);
			JsonNode periodic = get("/extension/v3/reports/periodic", "StartDate", "2020-01-01", "EndDate", "2099-12-31").getBody();
			// The journal prints the range as dd.MM.yyyy. - dd.MM.yyyy., for example 01.01.2020. -
			// 31.12.2099.
			assertTrue(periodic.get("journal").asText().contains("01.01.2020. - 31.12.2099."), periodic.toString());
			// A date that does not parse gives 400.
			assertEquals(400, get("/extension/v3/reports/periodic", "StartDate", "bad").getStatusCodeValue());
		} finally {
			if (activated) {
				activation.delete();
			}
		}
	}
}
