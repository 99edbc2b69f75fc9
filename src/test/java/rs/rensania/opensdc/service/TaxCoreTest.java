/*
 * Runs the SDC's TaxCore side end to end against the TaxCore server started from stubs/taxcore.
 * The test steers that server through files under stubs/run, namely pending command files and an
 * audit status file, and reads its log there to see what the SDC reported back. One test feeds one
 * command file per case and checks each execution result, its report to TaxCore and the
 * configuration it leaves behind. Another walks audit packages through the pending, unapproved and
 * rejected directories by audit status, and a third runs a proof of audit until the card's amount
 * sum reaches zero. The test that changes the audit status puts 4 back when it ends.
 */
package rs.rensania.opensdc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.opensdc.model.audit.RejectedData;
import rs.rensania.opensdc.model.command.internal.CommandExecutionResult;
import rs.rensania.opensdc.model.command.taxcore.Command;
import rs.rensania.opensdc.model.command.taxcore.CommandType;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;

/** TaxCore commands and audit packages against the TaxCore stand-in (stubs/taxcore), as the program's tasks run them. */
class TaxCoreTest extends StandInTest {

	/**
	 * Working directory of the TaxCore server: its log files and the control files written by drop
	 * and auditStatus live here, and log reaches the server's fixtures beside it through
	 * "../taxcore".
	 */
	static final Path RUN = Paths.get("stubs/run");
	/**
	 * Written with single quotes for readability and turned into valid JSON once at class load:
	 * one item of 100 under tax label Ђ, paid with 100 in cash.
	 */
	private static final String INVOICE = ("{'dateAndTimeOfIssue':'2024-01-01T10:00:00','cashier':'C','invoiceType':'Normal','transactionType':'Sale',"
			+ "'payment':[{'amount':100,'paymentType':'Cash'}],'items':[{'name':'A','quantity':1,'unitPrice':100,'totalAmount':100,'labels':['Ђ']}]}")
			.replace('\'', '"');

	@Autowired
	private TaxCoreService taxCoreService;
	@Autowired
	private CommandExecutorService commandExecutorService;
	@Autowired
	private AuditService auditService;
	@Autowired
	private PersistenceService persistence;
	@Autowired
	private ConfigService configService;

	/**
	 * Reads a whole file relative to RUN, so paths such as "../taxcore/commands/..." reach the
	 * command fixtures kept next to the server.
	 */
	static String log(String name) throws Exception {
		return Files.readString(RUN.resolve(name));
	}

	/** What the stand-in logged after the given size of its log. */
	static String logSince(long size) throws Exception {
		// The log is sliced by bytes because size is a file length in bytes; a size beyond the
		// current length gives a negative length, and new String throws IndexOutOfBoundsException.
		byte[] all = Files.readAllBytes(RUN.resolve("taxcore.log"));
		return new String(all, (int) size, all.length - (int) size, StandardCharsets.UTF_8);
	}

	/**
	 * Creates taxcore-pending on first use. The first test relies on the server offering each file
	 * here as a command whose type is the number before the first dash and whose payload is the
	 * file's text.
	 */
	private static void drop(String name, String payload) throws Exception {
		Files.createDirectories(RUN.resolve("taxcore-pending"));
		Files.writeString(RUN.resolve("taxcore-pending").resolve(name), payload);
	}

	/**
	 * Sets the status the server gives for submitted audit packages; the newline ends the line. As
	 * auditStatusMovesThePackage shows, status 1 leaves a package pending, 4 moves it to
	 * unapproved and 2 moves it to rejected.
	 */
	private static void auditStatus(String status) throws Exception {
		Files.writeString(RUN.resolve("taxcore-audit-status"), status + "\n");
	}

	/**
	 * Signs INVOICE through the SDC's own /api/v3/invoices with the base class's client and fails,
	 * with the body as message, unless the status is 200. The invoice number it returns also names
	 * the invoice's package in the audit directories.
	 */
	private String sign() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		ResponseEntity<JsonNode> signed = rest.postForEntity("/api/v3/invoices", new HttpEntity<>(INVOICE, headers), JsonNode.class);
		assertEquals(200, signed.getStatusCodeValue(), String.valueOf(signed.getBody()));
		return signed.getBody().get("invoiceNumber").asText();
	}

	private boolean exists(Directory dir, String name) throws Exception {
		return persistence.exists(Location.of(dir, name));
	}

	@Test
	void executesEachCommandTypeAndReportsTheResult() throws Exception {
		activeCard();
		for (String name : List.of("TaxGroups", "NTP", "VerificationURL", "Environment")) {
			// Removing these entries first means the config checks at the end prove that this
			// run's commands wrote them.
			persistence.remove(Location.of(Directory.CONFIG, name));
		}
		// Six random bytes make the type 8 payload unique to this run; the end of the test looks
		// for them in card.log.
		byte[] se = new byte[6];
		new Random().nextBytes(se);
		String taxGroups = log("../taxcore/commands/0-tax-groups.json"), url = log("../taxcore/commands/2-verification-url.txt").trim();
		// Each key is "type:payload" and its value is the expected success. The payload "no tax
		// groups" under type 0, the type 4 payload and the unknown command are expected to fail.
		// The unknown command comes back with a null type, so its key starts with "null".
		Map<String, Boolean> expected = Map.of("0:" + taxGroups.trim(), true, "0:no tax groups", false, "1:127.0.0.1", true, "2:" + url, true,
				"4:a public key", false, "7:" + log("../taxcore/commands/7-environment.json").trim(), true,
				"8:" + Base64.getEncoder().encodeToString(se), true, "null:an unknown command", false);
		// n only keeps file names unique; Map.of iterates in no fixed order, so which case gets
		// which number changes between runs.
		int n = 0;
		for (String key : expected.keySet()) {
			// Splits at the first colon only, so colons inside URLs and JSON payloads stay in the
			// payload. The "null" case becomes file prefix 9, a type the test expects to come back
			// as null.
			drop(key.substring(0, key.indexOf(':')).replace("null", "9") + "-test-" + n++, key.substring(key.indexOf(':') + 1));
		}

		// The fetch returns the dropped files along with any other pending commands. Results are
		// keyed by command id, and toMap throws if two results share an id.
		List<Command> commands = taxCoreService.notifyOnlineStatus(true);
		Map<String, Boolean> results = commandExecutorService.executeCommands(commands, true).stream()
				.collect(Collectors.toMap(CommandExecutionResult::getCommandId, CommandExecutionResult::isSuccess));
		String taxCore = log("taxcore.log");
		int mine = 0;
		// Commands that did not come from this test's files find no expected entry and are
		// skipped; mine counts the rest, and the size check after the loop proves every case came
		// back.
		for (Command c : commands) {
			Boolean success = expected.get((c.getType() == null ? "null" : c.getType().getVal()) + ":" + c.getPayload());
			if (success != null) {
				mine++;
				assertEquals(success, results.get(c.getCommandId()), c.toString());
				// The server logs "command <id> result <true|false>" for each result it receives,
				// so this proves the result was reported; no result file for the command may be
				// left in COMMANDS.
				assertTrue(taxCore.contains("command " + c.getCommandId() + " result " + success), c.toString());
				assertFalse(exists(Directory.COMMANDS, c.getCommandId()));
			}
		}
		assertEquals(expected.size(), mine);
		assertTrue(configService.isInitialized());
		assertEquals("127.0.0.1", configService.getNtpUrl());
		assertEquals(url, configService.getVerificationuUrlTemplate());
		assertEquals("Пореска управа (stand-in)", configService.getEnvironmentConfig().getOrganizationName());
		assertTrue(exists(Directory.CONFIG, "TaxGroups"));
		// Builds the uppercase hex the card log shows, two digits per byte: %02X prints a byte's
		// unsigned value, so byte -1 gives "FF" and byte 10 gives "0A".
		StringBuilder hex = new StringBuilder();
		for (byte b : se) {
			hex.append(String.format("%02X", b));
		}
		assertTrue(log("card.log").contains("SE command " + hex));
	}

	@Test
	void auditStatusMovesThePackage() throws Exception {
		activeCard();
		try {
			// A first submission under status 4 moves any packages already pending into unapproved
			// before the package under test is signed.
			auditStatus("4");
			auditService.submitPendingAuditPackages();
			auditStatus("1");
			String kept = sign();
			auditService.submitPendingAuditPackages();
			assertTrue(exists(Directory.AUDIT_PENDING, kept));

			auditStatus("4");
			auditService.submitPendingAuditPackages();
			assertFalse(exists(Directory.AUDIT_PENDING, kept));
			assertTrue(exists(Directory.AUDIT_UNAPPROVED, kept));

			auditStatus("2");
			String rejected = sign();
			auditService.submitPendingAuditPackages();
			assertFalse(exists(Directory.AUDIT_PENDING, rejected));
			assertTrue(exists(Directory.AUDIT_REJECTED, rejected));
			// A rejection also leaves a RejectedData record under TEMP_REJECTED, named by the
			// invoice number and holding the returned status 2.
			RejectedData data = persistence.retrieve(Location.of(Directory.TEMP_REJECTED, rejected), RejectedData.class);
			assertEquals(2, data.getStatus());
			assertEquals(rejected, data.getInvoiceNumber());
		} finally {
			// Restores status 4 even after a failure; the proof-of-audit test expects that status
			// when it looks for its package in unapproved.
			auditStatus("4");
		}
	}

	@Test
	void proofOfAuditEndsTheAuditOnTheCard() throws Exception {
		activeCard();
		String invoice = sign();
		auditService.submitPendingAuditPackages();
		assertTrue(exists(Directory.AUDIT_UNAPPROVED, invoice));
		// The signed invoice that is not yet audited leaves a positive amount sum on the card; the
		// proof of audit must bring the sum to zero.
		assertTrue(cardService.getAmountStatus().getSum() > 0);

		// startAudit posts the proof-of-audit request to the server, and the next fetch returns
		// the commands that finish the audit on the card.
		auditService.startAudit();
		assertTrue(log("taxcore.log").contains("POST /api/v3/sdc/audit-proof"));
		List<Command> commands = taxCoreService.notifyOnlineStatus(true);
		commandExecutorService.executeCommands(commands, true);
		// Polls until the card reports a zero sum, treating card errors as "not yet"; the 10 is
		// the limit passed to the base class's await.
		await(() -> {
			try {
				return cardService.getAmountStatus().getSum() == 0;
			} catch (Exception e) {
				return false;
			}
		}, 10);
		assertEquals(0, cardService.getAmountStatus().getSum());
		assertFalse(exists(Directory.AUDIT_UNAPPROVED, invoice));
		// Finishing the audit replaces the start-audit marker in AUDIT with end-audit and drops
		// the unapproved package.
		assertFalse(exists(Directory.AUDIT, "start-audit"));
		assertTrue(exists(Directory.AUDIT, "end-audit"));
		// If no EndProofOfAudit command came back, this loop checks nothing; the zero sum above
		// has already shown that the audit ended.
		for (Command c : commands) {
			if (c.getType() == CommandType.EndProofOfAudit) {
				assertTrue(log("taxcore.log").contains("command " + c.getCommandId() + " result true"));
			}
		}
	}
}
