/*
 * Static helpers for the two-byte status word of a smart card response: isOK accepts only 0x9000,
 * and getResponseString maps the listed words to readable text.
 */
package rs.rensania.opensdc.util;

import javax.smartcardio.ResponseAPDU;

/**
 * Status words (SW1 SW2) of the secure element's APDU responses.
 */
public final class ISO7816Response {

	private ISO7816Response() {
	}

	public static boolean isOK(ResponseAPDU response) {
		return response.getSW() == 0x9000;
	}

	public static String getResponseString(ResponseAPDU response) {
		switch (response.getSW()) {
		case 0x9000: return "Success";
		case 0x6301: return "PIN verification required";
		case 0x6302: return "PIN verification failed";
		case 0x6303: return "Wrong PIN size";
		case 0x6310: return "PIN tries exceeded, card locked";
		// Three different status words share one message.
		case 0x6304: case 0x6305: case 0x6306: return "Secure element is locked";
		case 0x6700: return "Wrong length";
		case 0x6982: return "Security status not satisfied";
		case 0x6A82: return "Application not found";
		case 0x6D00: return "Instruction not supported";
		case 0x6E00: return "Class not supported";
		// Any status word not listed here gets the generic failure text.
		default: return "Secure element command failed";
		}
	}
}
