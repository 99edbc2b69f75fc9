/*
 * Checks StringUtil's hex helpers. Lowercase input parses, and output is uppercase with the given
 * separator. Status words print as four digits, hexDump breaks rows after the given count with no
 * trailing newline, and hashToHexString gives SHA-256 as 64 lowercase hex digits.
 */
package rs.rensania.opensdc.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void hexConvertsBothWays() {
		byte[] bytes = StringUtil.stringToByteArr("04b8ff00");
		assertArrayEquals(new byte[] { 0x04, (byte) 0xB8, (byte) 0xFF, 0x00 }, bytes);
		assertEquals("04 B8 FF 00", StringUtil.byteArrToString(bytes, " "));
		assertEquals("04B8FF00", StringUtil.byteArrToString(bytes, ""));
	}

	@Test
	void statusWordsAreHex() {
		assertEquals("6A", StringUtil.byteToHex(0x6A));
		assertEquals("6301", StringUtil.swToHex(0x6301));
		assertEquals("01 02\n03", StringUtil.hexDump(new byte[] { 1, 2, 3 }, 2));
	}

	@Test
	void hashIsSha256Hex() throws Exception {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", StringUtil.hashToHexString("abc"));
	}
}
