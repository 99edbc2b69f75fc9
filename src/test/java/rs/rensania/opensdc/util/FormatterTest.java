/*
 * With row width 10, "aaaa bbbb cc" breaks after "aaaa bbbb ". The short row "cc" is padded to 10
 * characters, 4 spaces each side when centered or all after it when wrapped, and rows are joined
 * by CRLF.
 */
package rs.rensania.opensdc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormatterTest {

	@Test
	void wrapsLongTextIntoJournalRows() {
		Formatter formatter = new Formatter(10, null, null, null, null);
		assertEquals("aaaa bbbb \r\n    cc    ", formatter.center("aaaa bbbb cc"));
		assertEquals("aaaa bbbb \r\ncc        ", formatter.wrap("aaaa bbbb cc"));
	}
}
