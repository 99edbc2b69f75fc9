/*
 * Drives the /api/v3 endpoints over HTTP. It uses rest, cardService, PIN, activeCard and await
 * from StandInTest, and starts each test from an active card. One test signs INVOICE and checks
 * the totals, taxes, counters, signature, verification URL, QR code and journal of the response,
 * then reads it back by request id and looks for its audit and report files. The others check
 * per-piece tax, request validation, the locked-card answer 1500, and the PIN, status and
 * environment queries. Tests that lock the card or create config/report.properties put things back
 * before they end.
 */
package rs.rensania.opensdc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import rs.rensania.opensdc.StandInTest;
import rs.rensania.opensdc.persistence.Directory;
import rs.rensania.opensdc.persistence.Location;
import rs.rensania.opensdc.service.CardService;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.PersistenceService;

/** The E-SDC API /api/v3 on the card stand-in, behind the licence check. */
class SDCControllerTest extends StandInTest {

	/**
	 * Two items, A at 1 × 120 labelled Ђ and B at 2 × 55 = 110 labelled Е, paid with 230 in cash,
	 * which equals the item total; single quotes keep the JSON readable and are turned into double
	 * quotes once.
	 */
	private static final String INVOICE = ("{'dateAndTimeOfIssue':'2024-01-01T10:00:00','cashier':'C','invoiceType':'Normal','transactionType':'Sale',"
			+ "'payment':[{'amount':230,'paymentType':'Cash'}],'items':[{'name':'A','quantity':1,'unitPrice':120,'totalAmount':120,'labels':['Ђ']},"
			+ "{'name':'B','quantity':2,'unitPrice':55,'totalAmount':110,'labels':['Е']}]}").replace('\'', '"');

	@Autowired
	private ConfigService configService;

	@Autowired
	private PersistenceService persistence;

	/**
	 * Sends the body as JSON and asks for JSON back; headers are read as name, value pairs, so an
	 * odd count throws ArrayIndexOutOfBoundsException. Non-2xx answers come back in the returned
	 * entity, which is how the tests read 400, 404, 406 and 423.
	 */
	private ResponseEntity<JsonNode> call(HttpMethod method, String path, String body, String... headers) {
		HttpHeaders h = new HttpHeaders();
		h.setContentType(MediaType.APPLICATION_JSON);
		h.setAccept(List.of(MediaType.APPLICATION_JSON));
		for (int i = 0; i < headers.length; i += 2) {
			h.add(headers[i], headers[i + 1]);
		}
		return rest.exchange(path, method, new HttpEntity<>(body, h), JsonNode.class);
	}

	@Test
	void signsInvoiceAndStoresItsResponse() throws Exception {
		activeCard();
		// createNewFile returns false when the file already exists, so the finally block deletes
		// it only if this test made it; the file switches on the reports module that the REPORT
		// check at the end relies on.
		File activation = new File("config/report.properties");
		boolean activated = activation.createNewFile();
		try {
			// A new id on each run, so the later GET cannot find an invoice left by an earlier
			// run.
			String requestId = "test-" + UUID.randomUUID();
			ResponseEntity<JsonNode> signed = call(HttpMethod.POST, "/api/v3/invoices", INVOICE, "RequestId", requestId);
			assertEquals(200, signed.getStatusCodeValue(), String.valueOf(signed.getBody()));
			// The request id is echoed in the response header of the same name.
			assertEquals(requestId, signed.getHeaders().getFirst("RequestId"));
			JsonNode r = signed.getBody();
			String number = r.get("invoiceNumber").asText();
			assertEquals(0, new BigDecimal("230").compareTo(r.get("totalAmount").decimalValue()));
			for (JsonNode tax : r.get("taxItems")) {
				// Each amount is the tax contained in the gross item total: 120 × 20/120 = 20 for
				// Ђ and 110 × 10/110 = 10 for Е; compareTo ignores scale, so 20 and 20.00 both
				// pass.
				assertEquals(0, new BigDecimal(tax.get("label").asText().equals("Ђ") ? "20" : "10").compareTo(tax.get("amount").decimalValue()), tax.toString());
			}
			assertEquals(2, r.get("taxItems").size());
			// Two groups of eight capitals or digits, then the total counter, so a totalCounter of
			// 17 ends the number in -17.
			assertTrue(number.matches("[A-Z0-9]{8}-[A-Z0-9]{8}-" + r.get("totalCounter").asInt()), number);
			assertTrue(r.get("invoiceCounter").asText().startsWith(r.get("transactionTypeCounter").asInt() + "/" + r.get("totalCounter").asInt()));
			assertTrue(Base64.getDecoder().decode(r.get("signature").asText()).length > 0);
			String url = r.get("verificationUrl").asText();
			// The URL must extend the configured template, not merely equal it.
			assertTrue(url.startsWith(configService.getVerificationuUrlTemplate()) && url.length() > configService.getVerificationuUrlTemplate().length(), url);
			byte[] qr = Base64.getDecoder().decode(r.get("verificationQRCode").asText());
			// ZXing decodes the Base64 image, and its text must be the verification URL itself.
			assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(qr)))))).getText());
			assertTrue(r.get("journal").asText().contains("ФИСКАЛНИ РАЧУН") && r.get("journal").asText().contains(number), r.get("journal").asText());

			// Reading back by request id returns the same invoice; an unknown id gives 404.
			assertEquals(number, call(HttpMethod.GET, "/api/v3/invoices/" + requestId, null).getBody().get("invoiceNumber").asText());
			assertEquals(404, call(HttpMethod.GET, "/api/v3/invoices/none-" + requestId, null).getStatusCodeValue());
			assertTrue(persistence.exists(Location.of(Directory.AUDIT_DATA, number + ".json")));
			// Either audit directory is accepted, so the check does not depend on which of the two
			// holds the package at that moment.
			assertTrue(persistence.exists(Location.of(Directory.AUDIT_PENDING, number + ".json"))
					|| persistence.exists(Location.of(Directory.AUDIT_UNAPPROVED, number + ".json")));
			// The report entry is named by the bare invoice number, without the .json suffix of
			// the audit files.
			assertTrue(persistence.exists(Location.of(Directory.REPORT, number)));
		} finally {
			if (activated) {
				activation.delete();
			}
		}
	}

	@Test
	void taxesAnAmountPerQuantityOffTheItemTotal() throws Exception {
		activeCard();
		// One item of two pieces at 120, total 240, carrying both Ђ and Ж.
		String invoice = ("{'dateAndTimeOfIssue':'2024-01-01T10:00:00','cashier':'C','invoiceType':'Normal','transactionType':'Sale',"
				+ "'payment':[{'amount':240,'paymentType':'Cash'}],'items':[{'name':'A','quantity':2,'unitPrice':120,'totalAmount':240,'labels':['Ђ','Ж']}]}")
				.replace('\'', '"');
		ResponseEntity<JsonNode> signed = call(HttpMethod.POST, "/api/v3/invoices", invoice);
		assertEquals(200, signed.getStatusCodeValue(), String.valueOf(signed.getBody()));
		for (JsonNode tax : signed.getBody().get("taxItems")) {
			// Ж: 10 a piece; Ђ: 20% VAT in 240 - 2 x 10
			BigDecimal expected = new BigDecimal(tax.get("label").asText().equals("Ж") ? "20" : "36.67");
			// 2 × 10 = 20 for Ж; Ђ on the remaining 220 is 220 × 20/120 = 36.666…, which HALF_UP
			// at two places makes 36.67.
			assertEquals(0, expected.compareTo(tax.get("amount").decimalValue().setScale(2, RoundingMode.HALF_UP)), tax.toString());
		}
	}

	@Test
	void checksBeforeSigning() throws Exception {
		activeCard();
		// Q is not a label the card knows, so the invoice is refused with 400 and a modelState
		// naming 2310 instead of being signed.
		ResponseEntity<JsonNode> invalid = call(HttpMethod.POST, "/api/v3/invoices", INVOICE.replace("Ђ", "Q"));
		assertEquals(400, invalid.getStatusCodeValue());
		assertTrue(invalid.getBody().get("modelState").toString().contains("2310"), invalid.getBody().toString());
		// INVOICE itself is valid, so the 406 comes only from the unsupported Accept-Language
		// value.
		assertEquals(406, call(HttpMethod.POST, "/api/v3/invoices", INVOICE, "Accept-Language", "xx-YY").getStatusCodeValue());
	}

	@Test
	void answers1500UntilThePinIsEntered() throws Exception {
		activeCard();
		// Removing and reinserting the card leaves it Locked until a PIN is entered; each script
		// must exit with 0, and await allows up to 30 for the state to change.
		assertEquals(0, new ProcessBuilder("stubs/card-remove.sh").inheritIO().start().waitFor());
		await(() -> cardService.getState() == CardService.State.Inactive, 30);
		assertEquals(0, new ProcessBuilder("stubs/card-insert.sh").inheritIO().start().waitFor());
		await(() -> cardService.getState() == CardService.State.Locked, 30);
		// While the card is locked, /attention answers 1500, and signing is refused with 423 and
		// the same code.
		assertEquals("1500", rest.getForObject("/api/v3/attention", String.class));
		ResponseEntity<JsonNode> refused = call(HttpMethod.POST, "/api/v3/invoices", INVOICE);
		assertEquals(423, refused.getStatusCodeValue());
		assertEquals("1500", refused.getBody().asText());
		// Enters the PIN again so the following tests start with an active card.
		activeCard();
	}

	@Test
	void verifiesPinStatusAndEnvironment() throws Exception {
		activeCard();
		try {
			// A wrong PIN answers 2100. The correct PIN in finally answers 0100 and unlocks the
			// card even when the first assertion fails. Both PINs are sent as quoted JSON strings.
			assertEquals("2100", call(HttpMethod.POST, "/api/v3/pin", "\"9999\"").getBody().asText());
		} finally {
			assertEquals("0100", call(HttpMethod.POST, "/api/v3/pin", "\"" + PIN + "\"").getBody().asText());
		}
		ResponseEntity<JsonNode> attention = call(HttpMethod.GET, "/api/v3/attention", null);
		assertEquals(200, attention.getStatusCodeValue());
		// With the card unlocked nothing needs attention, so the answer is 200 with an empty body.
		assertEquals(null, attention.getBody());
		JsonNode status = call(HttpMethod.GET, "/api/v3/status", null).getBody();
		assertTrue(status.get("gsc").toString().contains("0100") && !status.get("isPinRequired").asBoolean(), status.toString());
		// The status uid is the serial number in the card certificate's subject.
		assertEquals(cardService.getCertificateInfo().getSubject().getSerialNumber(), status.get("uid").asText());
		assertTrue(status.get("currentTaxRates").get("taxCategories").size() > 0);
		assertEquals(configService.getEnvironmentConfig().getOrganizationName(),
				call(HttpMethod.GET, "/api/v3/environment-parameters", null).getBody().get("organizationName").asText());
	}
}
