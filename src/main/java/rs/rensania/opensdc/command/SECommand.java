/*
 * Lists the secure-element commands as raw APDU header bytes, each flagged for whether it needs a
 * prior PIN. toCommandAPDU builds a CommandAPDU either from those bytes alone or with a length
 * field and payload appended.
 */
package rs.rensania.opensdc.command;

import java.nio.ByteBuffer;

import javax.smartcardio.CommandAPDU;

import rs.rensania.opensdc.util.StringUtil;

public enum SECommand {

	SelectSeApplet("00 A4 0400 10 A000000748464A492D546178436F7265", false),
	SeCommand("88 40 0400", false),
	ExportCertificate("88 04 0400 00", false),
	ExportPublicKey("88 07 0400 00 00 00", false),
	GetApiVersion("88 09 0400 00", false),
	GetAuditVersion("88 0A 0400 00", false),
	PinVerify("88 11 0400", false),
	SignInvoice("88 13 0400", true),
	GetAmountStatus("88 14 0400 00", false),
	StartAudit("88 21 0400 00 00 00", false),
	EndAudit("88 20 0400", false),
	ExportInternalData("88 12 0400 00 00 00", false),
	ExportAuditData("88 12 0400 00 00 00", false);

	private byte[] bytes;
	private boolean pinProtected;

	SECommand(String hex, boolean pinProtected) {
		// Whitespace is only for readability; the remaining hex is converted to bytes once, when
		// the constant is created.
		this.bytes = StringUtil.stringToByteArr(hex.replaceAll("\\s+", ""));
		this.pinProtected = pinProtected;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public boolean isPinProtected() {
		return pinProtected;
	}

	public CommandAPDU toCommandAPDU() {
		return toCommandAPDU(null);
	}

	public CommandAPDU toCommandAPDU(byte[] data) {
		byte[] apdu = null;
		// Without data, the stored bytes form the whole APDU unchanged.
		if (data == null) {
			apdu = bytes;
		} else {
			int dataLength = data.length;
			byte[] length = null;
			// Data shorter than 256 bytes takes a one-byte length. Longer data takes a zero byte
			// followed by a big-endian two-byte length, e.g. 300 bytes gives 00 01 2C.
			if (dataLength < 256) {
				length = new byte[]{(byte) dataLength};
			} else {
				ByteBuffer buff = ByteBuffer.allocate(3);
				buff.position(0);
				buff.put((byte) 0);
				buff.putShort((short) dataLength);
				length = buff.array();
			}
			ByteBuffer buff = ByteBuffer.allocate(bytes.length + length.length + data.length);
			buff.position(0);
			buff.put(bytes);
			buff.put(length);
			buff.put(data);
			apdu = buff.array();
		}
		return new CommandAPDU(apdu);
	}

	@Override
	public String toString() {
		return "[name=" + name() + ", pinProtected=" + pinProtected + "]";
	}

}
