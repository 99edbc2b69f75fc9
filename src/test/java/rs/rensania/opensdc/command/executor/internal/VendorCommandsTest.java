/*
 * Pushes the same twelve vendor commands through RemoteService.submitStatus twice, first addressed
 * to a foreign uid and then to this card's, and reads back a report for each command. dispatch
 * swaps the program's RestTemplate request factory for one that answers the status call with the
 * commands and accepts command reports, then restores it; the reports are parsed from the captured
 * request bodies. The test seeds a licence file and a rejected audit package, checks that the
 * foreign uid changes nothing, checks each command's effect for the right uid, and finally sends
 * undo commands so that later tests see the original serial, audit params, BI url and activation
 * key.
 */
package rs.rensania.opensdc.command.executor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.web.client.RestTemplate;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.opensdc.model.audit.AuditParams;
import rs.rensania.opensdc.model.command.internal.Command;
import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.PersistenceService;
import rs.rensania.opensdc.service.RemoteService;
import rs.rensania.opensdc.service.SDCActivationService.ActivationException;

/**
 * The vendor's commands as RemoteService.submitStatus dispatches them. The vendor server's answer to the status
 * call is handed to the program's RestTemplate in-process, and the command reports it sends are read back.
 */
class VendorCommandsTest extends StandInTest {

	@Autowired
	private RemoteService remoteService;
	@Autowired
	private PersistenceService persistence;
	@Autowired
	private ConfigService configService;
	@Autowired
	private ObjectMapper mapper;

	/** Answers the status call with these commands and returns the command reports, by command id. */
	private Map<String, JsonNode> dispatch(List<Command> commands) throws Exception {
		// This is the program's own template, so replacing its factory reroutes every call the
		// service makes through it; the original factory is kept for restoring.
		RestTemplate template = remoteService.getRestTemplate();
		ClientHttpRequestFactory server = template.getRequestFactory();
		List<MockClientHttpRequest> sent = new ArrayList<>();
		byte[] answer = mapper.writeValueAsBytes(commands);
		template.setRequestFactory((uri, method) -> {
			// Only the status and command-report paths are answered; any other request fails with
			// an IOException.
			boolean status = uri.getPath().endsWith("/LPFRStatus.php");
			if (!status && !uri.getPath().endsWith("/CommandReport.php")) {
				throw new IOException("unreachable");
			}
			MockClientHttpRequest request = new MockClientHttpRequest(method, uri);
			// The status call receives the serialized commands as its JSON body; reports get an
			// empty 200.
			MockClientHttpResponse response = new MockClientHttpResponse(status ? answer : new byte[0], HttpStatus.OK);
			response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
			request.setResponse(response);
			sent.add(request);
			return request;
		});
		// The original factory is restored in finally, so a failing submitStatus cannot leave the
		// shared context talking to this fake factory.
		try {
			remoteService.submitStatus(true, null);
		} finally {
			template.setRequestFactory(server);
		}
		Map<String, JsonNode> reports = new HashMap<>();
		for (MockClientHttpRequest request : sent) {
			if (request.getURI().getPath().endsWith("/CommandReport.php")) {
				// Each report body is a JSON array; every element is filed under its commandId, so
				// a repeated id would overwrite the earlier report.
				mapper.readTree(request.getBodyAsBytes()).forEach(r -> reports.put(r.get("commandId").asText(), r));
			}
		}
		return reports;
	}

	/**
	 * Each id is the prefix plus the command type, so reports can be looked up by type. Some
	 * payloads are meant to fail: "no link" for Update, non-JSON for Shutdown, and null for the
	 * two licence commands.
	 */
	private static List<Command> commands(String uid, String prefix) {
		String[][] c = { { "Update", "{\"link\":\"no link\"}" }, { "Shutdown", "no json" },
				{ "ShowMessage", "{\"messageType\":\"Info\",\"title\":\"test\",\"text\":\"test message\"}" },
				{ "Notify", "{\"type\":\"warning\",\"text\":\"test notice\"}" }, { "AuditParams", "{\"auditInterval\":21}" },
				{ "BiUrl", "http://127.0.0.1:9/bi" }, { "BlockLicense", null }, { "UpdateLicense", null }, { "UploadLog", "sdc" },
				{ "RepeatRejected", "{\"packages\":[\"test-repeat\"]}" }, { "UpdateSerialNumber", "TESTSERIAL01" },
				{ "UpdateActivationKey", "test-key" } };
		List<Command> list = new ArrayList<>();
		for (String[] t : c) {
			list.add(new Command(prefix + t[0], t[0], t[1], uid, true));
		}
		return list;
	}

	private boolean exists(Directory dir, String name) throws Exception {
		return persistence.exists(Location.of(dir, name));
	}

	@Test
	void executesTheCommandsForThisCardAndRefusesOthers() throws Exception {
		// The card must be Active because the uid is read from its certificate.
		activeCard();
		// as in the program: the licence server gives no licence
		when(activationService.getLicenseResponse()).thenThrow(new ActivationException("licence server unreachable", null));
		// The certificate's serial number is the uid that commands must carry to be executed.
		String uid = cardService.getCertificateInfo().getSubject().getSerialNumber();
		// The current serial is kept so the finally block can restore it.
		String serial = persistence.retrieve("Serial.json", ValueObject.class).getValue();
		// A licence file and a rejected audit package are seeded so the licence commands and
		// RepeatRejected have something to remove or move.
		persistence.persist(Location.of(Directory.LICENSE, "License.json"), new ValueObject("test"));
		persistence.persist(Location.of(Directory.AUDIT_REJECTED, "test-repeat"), new ValueObject("test"));
		try {
			// FFFFFFFF is not this card's uid, so all twelve commands must be refused with Wrong
			// UID.
			Map<String, JsonNode> refused = dispatch(commands("FFFFFFFF", "other-"));
			assertEquals(12, refused.size());
			refused.values().forEach(r -> assertEquals("Wrong UID", r.get("message").asText(), r.toString()));
			// The seeded files are untouched and none of the files the commands would write exist.
			assertTrue(exists(Directory.LICENSE, "License.json") && exists(Directory.AUDIT_REJECTED, "test-repeat"));
			assertFalse(exists(Directory.CONFIG, "BI.json") || exists(Directory.CONFIG, "AuditParams.json") || persistence.exists("Activation.json"));

			Map<String, JsonNode> done = dispatch(commands(uid, "test-"));
			assertEquals(12, done.size());
			// These eight must succeed; the other four are set up in commands() so that they fail
			// or depend on a display.
			for (String ok : List.of("Notify", "AuditParams", "BiUrl", "BlockLicense", "UpdateLicense", "RepeatRejected", "UpdateSerialNumber",
					"UpdateActivationKey")) {
				assertTrue(done.get("test-" + ok).get("success").asBoolean(), done.get("test-" + ok).toString());
			}
			// Update fails on its link and Shutdown on its payload.
			assertTrue(done.get("test-Update").get("message").asText().startsWith("Invalid update link"));
			assertTrue(done.get("test-Shutdown").get("message").asText().startsWith("Failed to parse payload"));
			// ShowMessage is expected to succeed only when the JVM has a display, so a headless
			// run reports failure.
			assertEquals(!GraphicsEnvironment.isHeadless(), done.get("test-ShowMessage").get("success").asBoolean());
			assertTrue(done.get("test-UploadLog").get("message").asText().startsWith("Failed to upload log file"), done.get("test-UploadLog").toString());
			// AuditParams stored the interval 21 from its payload.
			assertEquals(21, persistence.retrieve(Location.of(Directory.CONFIG, "AuditParams.json"), AuditParams.class).getAuditInterval());
			assertTrue(remoteService.isBIActivated());
			// The licence commands removed the seeded licence file.
			assertFalse(exists(Directory.LICENSE, "License.json"));
			// RepeatRejected moved the package from the rejected folder to the pending one.
			assertTrue(exists(Directory.AUDIT_PENDING, "test-repeat") && !exists(Directory.AUDIT_REJECTED, "test-repeat"));
			// The MRC ends with a dash and the serial set by UpdateSerialNumber.
			assertTrue(configService.getMrc().endsWith("-TESTSERIAL01"), configService.getMrc());
			assertEquals("test-key", persistence.retrieve("Activation.json", ValueObject.class).getValue());
		} finally {
			// Both audit folders are cleared whatever point the test stopped at.
			persistence.remove(Location.of(Directory.AUDIT_PENDING, "test-repeat"));
			persistence.remove(Location.of(Directory.AUDIT_REJECTED, "test-repeat"));
			// Empty payloads reset audit params, BI url and activation key, and the saved serial
			// restores the original one; each undo must itself succeed.
			List<Command> restore = List.of(new Command("undo-1", "AuditParams", "", uid, true), new Command("undo-2", "BiUrl", "", uid, true),
					new Command("undo-3", "UpdateActivationKey", "", uid, true), new Command("undo-4", "UpdateSerialNumber", serial, uid, true));
			dispatch(restore).values().forEach(r -> assertTrue(r.get("success").asBoolean(), r.toString()));
		}
		// After the undo the state matches what it was before the test.
		assertFalse(exists(Directory.CONFIG, "BI.json") || exists(Directory.CONFIG, "AuditParams.json") || persistence.exists("Activation.json"));
		assertTrue(configService.getMrc().endsWith("-" + serial));
	}
}
