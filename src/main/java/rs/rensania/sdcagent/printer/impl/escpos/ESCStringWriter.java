/*
 * Turns text into printer bytes by splitting it into runs of Cyrillic and non-Cyrillic characters.
 * Each run is written in its own encoding, preceded by a code-page command from the
 * EscPosProtocol. Consecutive characters of one set are buffered and flushed when the set changes
 * and at the end of each write; currentCharSet persists between calls.
 */
package rs.rensania.sdcagent.printer.impl.escpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Writes text to {@link OutputStream}
 *
 */
public class ESCStringWriter {
	private OutputStream out;
	private CharSet[] charsets;
	private StringBuffer buffer;
	private CharSet currentCharSet;
	private EscPosProtocol protocol;

	public ESCStringWriter(OutputStream out, EscPosProtocol protocol, Cyrillic cyr, Other lat) {
		this.out = out;
		// Other is the complement of Cyrillic, so when both are non-null every character matches
		// exactly one set; a character matching no non-null set is skipped.
		this.charsets = new CharSet[] { cyr, lat };
		this.protocol = protocol;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void write(String string) throws UnsupportedEncodingException, IOException {
		if (string == null) {
			return;
		}

		buffer = new StringBuffer();
		char[] chars = string.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			for (int j = 0; j < charsets.length; j++) {
				if (charsets[j] != null) {
					if (charsets[j].contains(chars[i])) {
						write(chars[i], charsets[j]);
					}
				}
			}
		}
		writeBufferContent();
	}

	private void write(char chr, CharSet charSet) throws UnsupportedEncodingException, IOException {
		// switch character set
		if (currentCharSet != null && currentCharSet != charSet) {
			writeBufferContent();
			buffer.append(chr);
		} else {
			buffer.append(chr);
		}

		currentCharSet = charSet;
	}

	private void writeBufferContent() throws IOException {
		if (buffer.length() == 0) {
			return;
		}

		// out must be a ByteArrayOutputStream or this cast throws ClassCastException.
		protocol.setCodePage(currentCharSet.code, (ByteArrayOutputStream) out);
		out.write(buffer.toString().getBytes(currentCharSet.name));
		buffer = new StringBuffer();
	}

	private static abstract class CharSet {
		private int code;
		private String name;

		protected CharSet(int code, String name) {
			this.code = code;
			this.name = name;
		}

		abstract public boolean contains(char chr);
	}

	public static class Cyrillic extends CharSet {
		private static final char[] LETTERS = "љњертзуиопшђасдфгхјклчћжѕџцвбнмЉЊЕРТЗУИОПШЂАСДФГХЈКЛЧЋЖЅЏЦВБНМ"
				.toCharArray();

		public Cyrillic(int code, String name) {
			super(code, name);
		}

		@Override
		public boolean contains(char chr) {
			boolean found = false;
			// linear search over the letter table
			for (int i = 0; i < LETTERS.length && !found; i++) {
				found = chr == LETTERS[i];
			}
			return found;
		}
	}

	/**
	 * Matches any character that is not in the Cyrillic letter set
	 *
	 */
	public static class Other extends Cyrillic {
		public Other(int code, String name) {
			super(code, name);
		}

		@Override
		public boolean contains(char chr) {
			return !super.contains(chr);
		}
	}
}
