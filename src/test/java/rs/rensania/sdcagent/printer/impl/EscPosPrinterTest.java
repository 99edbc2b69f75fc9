/*
 * Prints one invoice through an EscPosPrinter subclass that writes to a byte buffer and reads its
 * configuration from a Mockito AgentConfig backed by the settings map, then searches the bytes for
 * ESC/POS commands. Tests cover native printing under the default protocol and under the one set
 * by printer.esc-pos.protocol, raster image printing, the drawer pulse and its range check, and
 * the serial printer's port check. JUnit creates a new instance for each test, so settings and
 * printer start empty every time.
 */
package rs.rensania.sdcagent.printer.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEventPublisher;

import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.printer.InvoicePrintRequest;
import rs.rensania.sdcagent.printer.PrinterConfigurationException;

/** The ESC/POS bytes the printers write, for both protocols and both printing methods. */
class EscPosPrinterTest {

	private static final String URL = "https://tap.example/v/?vl=AbC123";
	/**
	 * Mixes Cyrillic text with Latin text holding č and ž, so both code tables are needed. The
	 * line inside !{{...}}! is the one the tests expect in emphasized print, and {{qr-code}} marks
	 * where the QR code follows that text.
	 */
	private static final String JOURNAL = "!{{ФИСКАЛНИ РАЧУН}}!\nКасир: Pera čž\n{{qr-code}}\nКРАЈ";

	private final Map<String, String> settings = new HashMap<>();
	private final ByteArrayOutputStream printer = new ByteArrayOutputStream();

	/** AgentConfig answering the settings map, else the parameter's default. */
	private AgentConfig config() {
		// Any call with a single AgentParameter argument is answered from settings, or else from
		// the parameter's default, converted to int or boolean by the called method's return type.
		// For example, printer.line-spacing "30" answers 30 to an int getter, while non-numeric
		// text for an int getter throws NumberFormatException; every other call returns null.
		return mock(AgentConfig.class, inv -> {
			if (inv.getArguments().length != 1 || !(inv.getArgument(0) instanceof AgentParameter)) return null;
			AgentParameter p = inv.getArgument(0);
			String v = settings.getOrDefault(p.getName(), p.getDefaultValue());
			Class<?> type = inv.getMethod().getReturnType();
			return type == int.class ? Integer.valueOf(v) : type == boolean.class ? Boolean.valueOf(v) : v;
		});
	}

	private EscPosPrinter escPos() {
		// Output goes to the shared buffer, and the configuration panel and configuration check
		// are disabled, so printReceipt and openDrawer can run without a device.
		return new EscPosPrinter(config(), mock(ApplicationEventPublisher.class)) {
			@Override
			protected OutputStream provideOutputStream() {
				return printer;
			}

			@Override
			public javax.swing.JPanel getConfigurationPanel() {
				return null;
			}

			@Override
			public void checkPrinterConfiguration() {
			}
		};
	}

	private byte[] printInvoice(BufferedImage logo) throws Exception {
		// The identifier 12345678 is what the first test expects as the CODE93 barcode at the end
		// of the receipt.
		InvoiceRequestAgent request = new ObjectMapper().readValue("{\"journalOptions\":{\"identification\":{\"identifier\":\"12345678\"}}}", InvoiceRequestAgent.class);
		escPos().printReceipt(InvoicePrintRequest.builder().withRequest(request).withLogo(logo)
				.withResponse(InvoiceResponse.builder().withJournal(JOURNAL).withVerificationUrl(URL).build()).build());
		// Returns everything the buffer has received since the test began.
		return printer.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	/**
	 * Each value is cut to its low byte, so 0x90 becomes byte -112.
	 */
	private static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
		return r;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	void epsonNativeReceipt() throws Exception {
		settings.put("printer.printing-method", "Native");
		settings.put("printer.line-spacing", "30");
		byte[] out = printInvoice(null);
		assertArrayEquals(bytes(0x1B, '3', 30), Arrays.copyOf(out, 3), "line spacing first");
		// Cyrillic in table 34 (IBM855), the rest in table 18 (IBM852), each run after its ESC t
		int cyr = indexOf(out, concat(bytes(0x1B, 't', 34), "Касир".getBytes(Charset.forName("IBM855"))), 0);
		int lat = indexOf(out, concat(bytes(0x1B, 't', 18), ": Pera čž".getBytes(Charset.forName("IBM852"))), cyr);
		assertTrue(cyr > 0 && lat > cyr);
		assertTrue(indexOf(out, bytes(0x1B, '!', 0x10 | 0x08), 0) >= 0, "emphasized line: bold, double height");
		int qr = indexOf(out, bytes(0x1D, '(', 'k'), 0);
		assertTrue(qr > lat && indexOf(out, URL.getBytes(), qr) > qr, "native QR code with the verification URL");
		// GS k 72 n selects CODE93 with n data bytes, here 8 for the identifier.
		assertTrue(indexOf(out, concat(bytes(0x1D, 'k', 72, 8), "12345678".getBytes()), qr) > qr, "CODE93 identification at the bottom");
		byte[] end = concat(bytes(0x1B, '2', 10, 10, 10, 10, 10, 0x1D, 'V', 0x30), bytes(0x1B, 'p', 0x30, 50, 75));
		assertArrayEquals(end, Arrays.copyOfRange(out, out.length - end.length, out.length), "default spacing, feed 5, full cut, drawer pulse");
	}

	@Test
	void datecsNativeReceipt() throws Exception {
		settings.put("printer.printing-method", "Native");
		settings.put("printer.esc-pos.protocol", "EscPosDatecsEP700");
		byte[] out = printInvoice(new BufferedImage(48, 24, BufferedImage.TYPE_INT_RGB));
		// Only the printing method and the protocol are set here, so ESC Y 6 and the line spacing
		// of 40 come without any matching setting.
		assertArrayEquals(bytes(0x1B, 'Y', 6, 0x1B, '3', 40), Arrays.copyOf(out, 6), "configure, then line spacing");
		// ESC * 33 is the 24-dot double-density bit image command; under this protocol the logo
		// and the QR code are sent that way.
		assertTrue(indexOf(out, bytes(0x1B, '*', 33), 0) > 0, "logo and QR code as ESC * bit images");
		assertEquals(-1, indexOf(out, bytes(0x1D, '(', 'k'), 0), "no native QR code");
		// This protocol selects the code table with ESC u 34 where the default protocol uses ESC
		// t.
		assertTrue(indexOf(out, concat(bytes(0x1B, 'u', 34), "Касир".getBytes(Charset.forName("IBM855"))), 0) > 0);
		assertTrue(indexOf(out, bytes(0x1D, 'V', 1, 0x1B, 'p'), 0) > 0, "partial cut, then the drawer");
	}

	@Test
	void imageModeSendsRasterParts() throws Exception {
		// No printing method is set, so the default applies, and the asserts show it sends raster
		// GS v 0 images in more than one part. Pin_5 maps to m 0x31, and t1 20 replaces 50 in the
		// pulse right after the full cut.
		settings.put("printer.pulse.pin-connector", "Pin_5");
		settings.put("printer.pulse.t1", "20");
		byte[] out = printInvoice(null);
		int first = indexOf(out, bytes(0x1D, 'v', '0'), 0);
		assertTrue(first >= 0 && indexOf(out, bytes(0x1D, 'v', '0'), first + 1) > first, "multipart raster image");
		assertTrue(indexOf(out, bytes(0x1D, 'V', 0x30, 0x1B, 'p', 0x31, 20, 75), 0) > 0);
	}

	@Test
	void drawerPulseOutOfRangeIsLeftOut() {
		escPos().openDrawer();
		assertArrayEquals(bytes(0x1B, 'p', 0x30, 50, 75), printer.toByteArray());
		printer.reset();
		// 300 does not fit the pulse command's single t2 byte; openDrawer then writes nothing at
		// all rather than a truncated value.
		settings.put("printer.pulse.t2", "300");
		escPos().openDrawer();
		assertEquals(0, printer.size());
	}

	@Test
	void serialPortMustBeSet() {
		EscPosSerialPrinter serial = new EscPosSerialPrinter(config(), mock(ApplicationEventPublisher.class));
		// With no port descriptor set, the error carries the key agent.error.printer-port-not-set;
		// with a port that does not exist, the check still fails, but with a different message.
		assertEquals("agent.error.printer-port-not-set", assertThrows(PrinterConfigurationException.class, serial::checkPrinterConfiguration).getMessage());
		settings.put("printer.port-descriptor", "/tmp/no-such-port");
		assertFalse(assertThrows(PrinterConfigurationException.class, serial::checkPrinterConfiguration).getMessage().endsWith("not-set"));
	}
}
