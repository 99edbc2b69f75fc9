/*
 * isOK accepts only status word 9000: the first APDU is data byte 01 followed by 90 00, while the
 * second holds only the status word 63 01.
 */
package rs.rensania.opensdc.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.smartcardio.ResponseAPDU;

import org.junit.jupiter.api.Test;

class ISO7816ResponseTest {

	@Test
	void onlySw9000IsOk() {
		assertTrue(ISO7816Response.isOK(new ResponseAPDU(new byte[] { 0x01, (byte) 0x90, 0x00 })));
		assertFalse(ISO7816Response.isOK(new ResponseAPDU(new byte[] { 0x63, 0x01 })));
	}
}
