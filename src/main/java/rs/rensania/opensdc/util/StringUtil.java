package rs.rensania.opensdc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringJoiner;

/**
 * Hex and hash conversions (APDU data, USB ids, MAC address, request id file names).
 */
public final class StringUtil {

	private StringUtil() {
	}

	/** Hex string (two digits per byte, e.g. "04b8") to bytes. */
	public static byte[] stringToByteArr(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** Bytes to uppercase hex, joined by the separator. */
	public static String byteArrToString(byte[] bytes, String separator) {
		StringJoiner joiner = new StringJoiner(separator);
		for (byte b : bytes) {
			joiner.add(byteToHex(b));
		}
		return joiner.toString();
	}

	public static String byteToHex(int b) {
		return String.format("%02X", b & 0xFF);
	}

	/** ISO 7816 status word as 4 hex digits. */
	public static String swToHex(int sw) {
		return String.format("%04X", sw & 0xFFFF);
	}

	/** Hex bytes separated by spaces, {@code bytesPerLine} bytes per line. */
	public static String hexDump(byte[] bytes, int bytesPerLine) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(byteToHex(bytes[i])).append((i + 1) % bytesPerLine == 0 ? "\n" : " ");
		}
		return sb.toString().trim();
	}

	/** SHA-256 of the UTF-8 text as lowercase hex. */
	public static String hashToHexString(String value) throws NoSuchAlgorithmException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
		return byteArrToString(hash, "").toLowerCase();
	}
}
