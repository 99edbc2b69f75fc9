package rs.rensania.sdcagent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;

/** The exchange folder of the program: its ExchangeService answers files through the program's own APIs (folder moved to target/). */
class ExchangeFolderTest extends StandInTest {

	private static final Path DIR = Path.of("target/it-exchange");
	private static final String INVOICE = ("{'cashier':'C','invoiceType':'Normal','transactionType':'Sale','payment':[{'amount':120,'paymentType':'Cash'}],"
			+ "'items':[{'name':'A','quantity':1,'unitPrice':120,'totalAmount':120,'labels':['Ђ']}]}").replace('\'', '"');

	@Autowired
	private ExchangeService exchangeService;

	@Autowired
	private AgentConfig agentConfig;

	private Object toSdc, fromSdc;

	/**
	 * Points the service's folders at an emptied directory under target/. The previous values are
	 * kept for restoreFolder.
	 */
	@BeforeEach
	void moveFolder() throws Exception {
		toSdc = ReflectionTestUtils.getField(exchangeService, "toSdc");
		fromSdc = ReflectionTestUtils.getField(exchangeService, "fromSdc");
		FileSystemUtils.deleteRecursively(DIR);
		ReflectionTestUtils.setField(exchangeService, "toSdc", Files.createDirectories(DIR.resolve("to-sdc")).toFile());
		ReflectionTestUtils.setField(exchangeService, "fromSdc", Files.createDirectories(DIR.resolve("from-sdc")).toFile());
	}

	@AfterEach
	void restoreFolder() {
		ReflectionTestUtils.setField(exchangeService, "toSdc", toSdc);
		ReflectionTestUtils.setField(exchangeService, "fromSdc", fromSdc);
	}

	/** Drops the file as a caller does and returns what the program answered in from-sdc. */
	private String answer(String request, String content, String answer) throws Exception {
		drop(request, content);
		return Files.readString(DIR.resolve("from-sdc").resolve(answer));
	}

	private void drop(String request, String content) throws Exception {
		Files.writeString(DIR.resolve("to-sdc").resolve(request), content);
		// Processes the folder at once, without waiting for the service's schedule. The request
		// file must be consumed.
		ReflectionTestUtils.invokeMethod(exchangeService, "processAwaitingFiles");
		assertFalse(Files.exists(DIR.resolve("to-sdc").resolve(request)));
	}

	private Set<String> answered() throws Exception {
		try (Stream<Path> files = Files.list(DIR.resolve("from-sdc"))) {
			return files.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	@Test
	void invoiceIsSignedFetchedAndExportedByEachMethod() throws Exception {
		activeCard();
		String id = "test-" + UUID.randomUUID();
		assertTrue(answer("CreateInvoice-" + id + ".json", INVOICE, "InvoiceResponse-" + id + ".json").contains("\"invoiceNumber\""));
		// The response's format follows the request's extension: .xml is answered in XML.
		assertTrue(answer("GetLastSignedInvoice-" + id + ".xml", "", "LastSignedInvoiceResponse-" + id + ".xml").startsWith("<response>"));
		String method = AgentParameter.PROP_EXCHANGE_EXPORT_METHOD.getName();
		// Each export method and the files it writes; # stands for the request id.
		String[][] exports = { { "OriginalAndImage", "LastSignedInvoiceResponse-#.json Receipt-#.png" },
				{ "JournalAndQrCode", "InvoiceResponse-#.txt Journal-#.txt QR-#.gif" }, { "ReceiptImage", "Receipt-#.png" } };
		try {
			for (String[] export : exports) {
				agentConfig.put(method, export[0]);
				// Emptying from-sdc leaves only this method's files for the exact set comparison.
				FileSystemUtils.deleteRecursively(DIR.resolve("from-sdc"));
				Files.createDirectories(DIR.resolve("from-sdc"));
				drop("GetLastSignedInvoice-" + id + ".json", "");
				assertEquals(Set.of(export[1].replace("#", id).split(" ")), answered(), export[0]);
			}
		} finally {
			// Always sets the export method back to "Original".
			agentConfig.put(method, "Original");
		}
	}

	@Test
	void sdcStateCommandsAreAnswered() throws Exception {
		activeCard();
		// The answer is JSON, so the status code arrives in quotes.
		assertEquals("\"0100\"", answer("VerifyPin-1.json", PIN, "VerifyPinResponse-1.json").trim());
		assertTrue(answer("GetStatus-2.json", "", "StatusResponse-2.json").contains("\"uid\" : \"AB12CD34\""));
		// Attention answers with an empty file.
		assertEquals("", answer("Attention-3.json", "", "AttentionResponse-3.json"));
		assertTrue(answer("GetEnvironmentParameters-4.xml", "", "EnvironmentParametersResponse-4.xml").startsWith("<response>"));
		assertTrue(answer("GetSubject-5.json", "", "SubjectResponse-5.json").contains("\"tin\" : \"100000008\""));
	}

	@Test
	void reportIsAnsweredOnlyWhenActivated() throws Exception {
		File activation = new File("config/report.properties");
		// The error answer can be checked only when the activation file is absent at the start.
		if (!activation.exists()) {
			assertEquals("\"3200\"", answer("GetReport-1.json", "{\"reportType\":\"Daily\"}", "Error-1.json").trim());
		}
		// The file is deleted afterwards only if it was created here.
		boolean activated = activation.createNewFile();
		try {
			activeCard();
			assertTrue(answer("GetReport-2.xml", "<request><reportType>Periodic</reportType></request>", "ReportResponse-2.xml").contains("<journal>"));
		} finally {
			if (activated) {
				activation.delete();
			}
		}
	}

	@Test
	void printerCommandsAreAnswered() throws Exception {
		// Printer commands answer with an empty file.
		assertEquals("", answer("PrintText-1.json", "{\"value\":\"test\"}", "PrintTextResponse-1.json"));
		assertEquals("", answer("OpenDrawer-2.xml", "", "OpenDrawerResponse-2.xml"));
	}
}
