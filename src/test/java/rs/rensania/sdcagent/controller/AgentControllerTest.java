/*
 * Calls the agent API under /agent/v3 over HTTP, with the printers started by stubs/printers.sh
 * writing what they receive to files under /tmp. Tests switch printers through
 * /agent/v3/configure; keepConfig saves config/agent.properties before each test and restoreConfig
 * sets it back afterwards. Printing can finish after the HTTP reply, so printed waits for a
 * printer file to stop growing before any bytes are checked. The other tests cover stored invoice
 * retrieval, the receipt image's QR code, reports, proxied SDC calls and how configuration is
 * merged into the file.
 */
package rs.rensania.sdcagent.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.sdcagent.AgentConfig;

/** The agent API /agent/v3 on the stand-ins, printing to the stand-in printers of stubs/printers.sh. */
class AgentControllerTest extends StandInTest {

	/**
	 * sign fills %s with extra journalOptions members written in single quotes. The template's own
	 * quotes were replaced at class load, and call turns the inserted ones into double quotes, so
	 * "'preamble':'P'" is sent as "preamble":"P".
	 */
	private static final String INVOICE = ("{'cashier':'C','invoiceType':'Normal','transactionType':'Sale',"
			+ "'payment':[{'amount':120,'paymentType':'Cash'}],'items':[{'name':'Hleb','quantity':1,'unitPrice':120,'totalAmount':120,'labels':['Ђ']}],"
			+ "'journalOptions':{'message':'Hvala na poseti',%s}}").replace('\'', '"');
	/**
	 * Output files of the printers started by stubs/printers.sh; tests empty POS and A4 before
	 * printing and read them back through printed.
	 */
	private static final Path SERIAL = Path.of("/tmp/ttyPRN1.out"), POS = Path.of("/tmp/pos-printer.out"), A4 = Path.of("/tmp/a4-printer.out");
	/**
	 * The code page in which the print-text test expects Cyrillic text, after the ESC t 34 table
	 * select.
	 */
	private static final Charset CYR = Charset.forName("IBM855");
	private static final String SERIAL_NATIVE = "{'printer.printing-enabled':'true','printer.type':'EscPosSerialPrinter','printer.port-descriptor':'/tmp/ttyPRN0','printer.printing-method':'Native'}";

	@Autowired
	private AgentConfig agentConfig;

	/**
	 * Properties of config/agent.properties as they stood before the current test; the map stays
	 * empty if the file is missing.
	 */
	private Map<String, String> saved = new HashMap<>();

	@BeforeAll
	static void printers() throws Exception {
		// inheritIO sends the script's output to the test log, and an exit code of 0 is required
		// before any test runs.
		assertEquals(0, new ProcessBuilder("stubs/printers.sh").inheritIO().start().waitFor());
	}

	@BeforeEach
	void keepConfig() throws Exception {
		Properties p = new Properties();
		File file = new File("config/agent.properties");
		if (file.exists()) {
			try (FileReader in = new FileReader(file)) {
				p.load(in);
			}
		}
		p.forEach((k, v) -> saved.put(k.toString(), v.toString()));
	}

	@AfterEach
	void restoreConfig() {
		// Puts the saved properties back through AgentConfig, undoing the test's configure calls.
		agentConfig.setParams(saved);
	}

	/**
	 * Headers come as name and value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 * A null body sends no body, and single quotes in a body are turned into double quotes.
	 */
	private ResponseEntity<JsonNode> call(HttpMethod method, String path, String body, String... headers) {
		HttpHeaders h = new HttpHeaders();
		h.setContentType(MediaType.APPLICATION_JSON);
		h.setAccept(List.of(MediaType.APPLICATION_JSON));
		for (int i = 0; i < headers.length; i += 2) {
			h.add(headers[i], headers[i + 1]);
		}
		return rest.exchange(path, method, new HttpEntity<>(body == null ? null : body.replace('\'', '"'), h), JsonNode.class);
	}

	private void configure(String json) {
		assertEquals(200, call(HttpMethod.PUT, "/agent/v3/configure", json).getStatusCodeValue());
	}

	/** Signs an invoice through /agent/v3/invoices; returns the response. */
	private JsonNode sign(String requestId, String journalOptions) throws Exception {
		activeCard();
		// The RequestId header names the signing, so the stored invoice and its receipt can later
		// be fetched under that id.
		ResponseEntity<JsonNode> r = call(HttpMethod.POST, "/agent/v3/invoices", String.format(INVOICE, journalOptions), "RequestId", requestId);
		assertEquals(200, r.getStatusCodeValue(), String.valueOf(r.getBody()));
		return r.getBody();
	}

	/** Bytes that reach the printer file after 'from', waiting until they stop growing. */
	private static byte[] printed(Path file, long from) throws Exception {
		// Starts at -1 so the first pass always sleeps once. The loop continues while the file has
		// not grown past from or its size changed within the last 600 ms, for at most 100 rounds,
		// about 60 s. Example: from 0 with sizes 0, 512, 900, 900 ends the wait on the fourth
		// check.
		long size = -1;
		for (int i = 0; i < 100 && (Files.size(file) <= from || Files.size(file) != size); i++) {
			size = Files.size(file);
			Thread.sleep(600);
		}
		byte[] all = Files.readAllBytes(file);
		// Math.min keeps the copy in range if the file is now shorter than from, and then the
		// result is empty.
		return Arrays.copyOfRange(all, (int) Math.min(from, all.length), all.length);
	}

	private static boolean contains(byte[] data, byte[] part) {
		// Plain scan from index 0; an empty part counts as found.
		outer: for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) continue outer;
			}
			return true;
		}
		return false;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	void invoiceIsSignedAndFormattedWithTheJournalOptions() throws Exception {
		configure(SERIAL_NATIVE);
		JsonNode r = sign("test-" + UUID.randomUUID(), "'preamble':'Dobrodosli'");
		String journal = r.get("journal").asText();
		assertTrue(journal.contains("Dobrodosli") && journal.contains("Hvala na poseti") && journal.contains(r.get("invoiceNumber").asText()), journal);
		// The separator is the first row starting with "===="; 40 is the journal width under
		// SERIAL_NATIVE and the saved settings.
		assertEquals(40, journal.lines().filter(l -> l.startsWith("====")).findFirst().get().length());
	}

	@Test
	void storedInvoiceIsReprintedUnlessThePrintHeaderIsFalse() throws Exception {
		configure(SERIAL_NATIVE);
		String requestId = "test-" + UUID.randomUUID();
		String number = sign(requestId, "'preamble':'P'").get("invoiceNumber").asText();
		// After signing, the printer becomes the GenericPosPrinter named POS and its file is
		// emptied, so anything in the file afterwards comes from a reprint.
		configure("{'printer.type':'GenericPosPrinter','printer.name':'POS'}");
		Files.write(POS, new byte[0]);
		// Print: false returns the stored invoice's number and journal without printing; the 2 s
		// pause gives any print job time to show up before POS is checked for emptiness.
		ResponseEntity<JsonNode> noPrint = call(HttpMethod.GET, "/agent/v3/invoices/" + requestId, null, "Print", "false");
		assertEquals(number, noPrint.getBody().get("invoiceNumber").asText());
		assertTrue(noPrint.getBody().get("journal").asText().contains("Hvala na poseti"));
		Thread.sleep(2000);
		assertEquals(0, Files.size(POS));
		// Without the header the stored invoice is printed again, and the generic printer's output
		// is PostScript, beginning "%!PS"; an unknown request id gives 404.
		assertEquals(200, call(HttpMethod.GET, "/agent/v3/invoices/" + requestId, null).getStatusCodeValue());
		String page = new String(printed(POS, 0), StandardCharsets.ISO_8859_1);
		assertTrue(page.startsWith("%!PS"), page.substring(0, Math.min(100, page.length())));
		assertEquals(404, call(HttpMethod.GET, "/agent/v3/invoices/none-" + requestId, null).getStatusCodeValue());
	}

	@Test
	void receiptImageHoldsTheQrCode() throws Exception {
		String requestId = "test-" + UUID.randomUUID();
		// print false keeps this signing off the printer, but the receipt is still rendered as a
		// PNG under the request id.
		JsonNode r = sign(requestId, "'print':false");
		ResponseEntity<byte[]> png = rest.getForEntity("/agent/v3/receipts/" + requestId, byte[].class);
		assertEquals(MediaType.IMAGE_PNG, png.getHeaders().getContentType());
		// the multi reader weighs every finder pattern candidate: the receipt's text makes false ones
		assertEquals(r.get("verificationUrl").asText(), new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png.getBody()))))),
				Map.of(DecodeHintType.TRY_HARDER, true))[0].getText());
	}

	@Test
	void a4PrinterOfTheJournalOptionsGetsTheInvoicePage() throws Exception {
		// a4Printer in journalOptions sends the invoice page to the printer named A4 even though
		// the configured printer is POS. "%%Page: 1 1" is the PostScript comment that opens the
		// first page.
		configure("{'printer.printing-enabled':'true','printer.type':'EscPosStandardPrinter','printer.name':'POS'}");
		Files.write(A4, new byte[0]);
		sign("test-" + UUID.randomUUID(), "'a4Printer':'A4'");
		String page = new String(printed(A4, 0), StandardCharsets.ISO_8859_1);
		assertTrue(page.startsWith("%!PS") && page.contains("%%Page: 1 1"), page.substring(0, Math.min(200, page.length())));
	}

	@Test
	void textIsWrappedAndPrintedOnTheQueue() throws Exception {
		// journal.row.length 30 forces the 44-character text onto more than one row. The checks
		// find the first and last words intact in IBM855 and the ESC t 34 table select.
		configure("{'printer.printing-enabled':'true','printer.type':'EscPosStandardPrinter','printer.name':'POS','printer.printing-method':'Native','journal.row.length':'30'}");
		Files.write(POS, new byte[0]);
		String words = "Текст који се прелама у више редова на траци";
		assertEquals(200, call(HttpMethod.POST, "/agent/v3/print-text", "{'value':'" + words + "'}").getStatusCodeValue());
		byte[] bytes = printed(POS, 0);
		assertTrue(contains(bytes, "Текст".getBytes(CYR)) && contains(bytes, "траци".getBytes(CYR)));
		assertTrue(contains(bytes, new byte[] { 0x1B, 't', 34 }));
	}

	@Test
	void drawerIsKickedOnBothPins() throws Exception {
		configure("{'printer.printing-enabled':'true','printer.type':'GenericPosPrinter','printer.name':'POS'}");
		Files.write(POS, new byte[0]);
		assertEquals(200, call(HttpMethod.POST, "/agent/v3/open-drawer", null).getStatusCodeValue());
		// ESC p m t1 t2 pulses pin 2 (m 0x30) and then pin 5 (m 0x31), both with t1 50 and t2 75.
		assertTrue(contains(printed(POS, 0), new byte[] { 0x1B, 'p', 0x30, 50, 75, 0x1B, 'p', 0x31, 50, 75 }));
	}

	@Test
	void dailyAndPeriodicReportsArePrinted() throws Exception {
		activeCard();
		configure(SERIAL_NATIVE);
		File activation = new File("config/report.properties");
		// createNewFile returns false when config/report.properties already exists, so only a file
		// this test created is deleted afterwards.
		boolean activated = activation.createNewFile();
		try {
			ResponseEntity<JsonNode> daily = call(HttpMethod.GET, "/agent/v3/reports/daily", null);
			assertEquals(200, daily.getStatusCodeValue(), String.valueOf(daily.getBody()));
			// The report period travels as the StartDate and EndDate headers, not as a body.
			ResponseEntity<JsonNode> periodic = call(HttpMethod.GET, "/agent/v3/reports/periodic", null, "StartDate", "2020-01-01", "EndDate", "2099-12-31");
			assertEquals(200, periodic.getStatusCodeValue(), String.valueOf(periodic.getBody()));
		} finally {
			if (activated) {
				activation.delete();
			}
		}
	}

	@Test
	void sdcCallsAreProxied() throws Exception {
		activeCard();
		// The PIN is sent as a JSON string once call turns the quotes, and the agent's answer is
		// compared with "0100".
		assertEquals("0100", call(HttpMethod.POST, "/agent/v3/pin", "'" + PIN + "'").getBody().asText());
		assertEquals(200, call(HttpMethod.GET, "/agent/v3/attention", null).getStatusCodeValue());
		// Each agent response is compared with a direct call to the SDC; for status, only uid is
		// compared.
		assertEquals(rest.getForObject("/api/v3/status", JsonNode.class).get("uid"), call(HttpMethod.GET, "/agent/v3/status", null).getBody().get("uid"));
		assertEquals(rest.getForObject("/api/v3/environment-parameters", JsonNode.class), call(HttpMethod.GET, "/agent/v3/environment-parameters", null).getBody());
		assertEquals(rest.getForObject("/extension/v3/subject", JsonNode.class), call(HttpMethod.GET, "/agent/v3/subject", null).getBody());
	}

	@Test
	void configurationIsMergedIntoTheFile() throws Exception {
		// Only one key is configured. The file then holds 48 for that key and the saved value for
		// every other key, which shows configure merges into the file instead of replacing it.
		configure("{'journal.row.length':'48'}");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("config/agent.properties")) {
			p.load(in);
		}
		assertEquals("48", p.getProperty("journal.row.length"));
		saved.forEach((k, v) -> assertEquals(k.equals("journal.row.length") ? "48" : v, p.getProperty(k)));
	}
}
