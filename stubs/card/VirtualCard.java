// Stand-in for the TaxCore secure element smart card. Runs as `java stubs/card/VirtualCard.java [run-dir]`:
// connects to vsmartcard-vpcd inside pcscd (127.0.0.1:35963, reader "Virtual PCD 00 00") and answers the APDUs of SECommand.
// Key stubs/run/card-key.der (PKCS#8) and certificate stubs/run/card-cert.der are made by stubs/start.sh. PIN from $CARD_PIN (1234).
// State (PIN tries, counters, sum, limit, open audit) lives in <run-dir>/card-state.properties; delete it for a fresh card.
// EndAudit accepts only the SHA-256 of the last StartAudit reply (what stubs/taxcore/TaxCoreServer.java sends as command type 5).
import java.io.*;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.*;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class VirtualCard {
	static final byte[] AID = hex("A000000748464A492D546178436F7265");
	static final byte[] ATR = hex("3B80800101");
	static final int MAX_TRIES = 5;

	final Path stateFile;
	final Properties st = new Properties();
	final PrivateKey key;
	final RSAPublicKey pub;
	final byte[] cert;
	final byte[] pin;
	final byte[] uid;
	boolean selected, pinOk;
	byte[] lastInternalData;

	VirtualCard(Path dir, String pinText) throws Exception {
		cert = Files.readAllBytes(dir.resolve("card-cert.der"));
		X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
		pub = (RSAPublicKey) x.getPublicKey();
		key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(dir.resolve("card-key.der"))));
		String dn = x.getSubjectX500Principal().getName(X500Principal.RFC1779, Map.of("2.5.4.5", "SERIALNUMBER"));
		uid = Arrays.copyOf(dn.replaceAll(".*SERIALNUMBER=(\\w+).*", "$1").getBytes(), 8);
		pin = new byte[pinText.length()];
		for (int i = 0; i < pin.length; i++) pin[i] = (byte) (pinText.charAt(i) - '0');
		stateFile = dir.resolve("card-state.properties");
		if (Files.exists(stateFile)) try (Reader r = Files.newBufferedReader(stateFile)) { st.load(r); }
	}

	public static void main(String[] args) throws Exception {
		VirtualCard card = new VirtualCard(Paths.get(args.length > 0 ? args[0] : "stubs/run"), System.getenv().getOrDefault("CARD_PIN", "1234"));
		String host = System.getenv().getOrDefault("VPCD_HOST", "127.0.0.1");
		int port = Integer.parseInt(System.getenv().getOrDefault("VPCD_PORT", "35963"));
		while (true) {
			try (Socket s = new Socket(host, port)) {
				log("connected to vpcd " + host + ":" + port + ", card UID " + new String(card.uid).trim());
				card.serve(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
			} catch (IOException e) {
				Thread.sleep(1000);
			}
		}
	}

	void serve(DataInputStream in, DataOutputStream out) throws Exception {
		while (true) {
			byte[] msg = new byte[in.readUnsignedShort()];
			in.readFully(msg);
			byte[] reply = null;
			if (msg.length == 1) {
				switch (msg[0]) {
					case 0: case 1: case 2: selected = false; pinOk = false; break;
					case 4: reply = ATR; break;
				}
			} else {
				reply = apdu(msg);
			}
			if (reply != null) {
				out.writeShort(reply.length);
				out.write(reply);
				out.flush();
			}
		}
	}

	byte[] apdu(byte[] c) throws Exception {
		int n = c.length, ins = c[1] & 0xff;
		byte[] data = new byte[0];
		if (n > 5 && (c[4] & 0xff) != 0 && n >= 5 + (c[4] & 0xff)) {
			data = Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xff));
		} else if (n > 7 && c[4] == 0) {
			int lc = ((c[5] & 0xff) << 8) | (c[6] & 0xff);
			if (n >= 7 + lc) data = Arrays.copyOfRange(c, 7, 7 + lc);
		}
		byte[] r;
		if (c[0] == 0 && ins == 0xA4) {
			selected = Arrays.equals(data, AID);
			r = selected ? ok() : sw(0x6A82);
		} else if ((c[0] & 0xff) != 0x88) {
			r = sw(0x6E00);
		} else if (!selected) {
			r = sw(0x6985);
		} else {
			r = command(ins, data);
		}
		log(String.format("INS %02X Lc %d -> %d bytes SW %02X%02X", ins, data.length, r.length - 2, r[r.length - 2], r[r.length - 1]));
		return r;
	}

	byte[] command(int ins, byte[] data) throws Exception {
		switch (ins) {
			case 0x04: return ok(cert);
			case 0x07: {
				byte[] m = pub.getModulus().toByteArray();
				return ok(Arrays.copyOfRange(m, m.length - 256, m.length), Arrays.copyOfRange(pub.getPublicExponent().toByteArray(), 0, 3));
			}
			case 0x09: return ok(ByteBuffer.allocate(12).putInt(3).putInt(1).putInt(0).array());
			case 0x0A: return ok(ByteBuffer.allocate(4).putInt(1).array());
			case 0x11: return verifyPin(data);
			case 0x13: return sign(data);
			case 0x14: return ok(bytes7(num("sum")), bytes7(num("limit")));
			case 0x21: return startAudit();
			case 0x20: return endAudit(data);
			case 0x40: log("SE command " + toHex(data)); return ok();
			case 0x12: return lastInternalData == null ? sw(0x6A88) : ok(lastInternalData);
			default: return sw(0x6D00);
		}
	}

	byte[] verifyPin(byte[] data) throws IOException {
		long tries = num("tries");
		if (tries <= 0) return sw(0x6310);
		if (data.length != pin.length) return sw(0x6303);
		if (MessageDigest.isEqual(data, pin)) {
			pinOk = true;
			put("tries", MAX_TRIES);
			return ok();
		}
		pinOk = false;
		put("tries", --tries);
		return sw(tries == 0 ? 0x6310 : 0x6302);
	}

	byte[] sign(byte[] d) throws Exception {
		if (!pinOk) return sw(0x6301);
		if (d.length < 58) return sw(0x6700);
		long sum = num("sum");
		if (sum >= num("limit")) return sw(0x6304);
		long amount = ByteBuffer.wrap(new byte[]{0, d[50], d[51], d[52], d[53], d[54], d[55], d[56]}).getLong();
		int txCounter = (int) num("counter." + d[49]) + 1, total = (int) num("total") + 1;
		put("counter." + d[49], txCounter);
		put("total", total);
		put("sum", sum + amount);
		byte[] internal = rsa(ByteBuffer.allocate(43).put(uid).putInt(total).putInt(txCounter).putLong(amount).putLong(sum + amount)
				.put(d, 48, 2).putLong(System.currentTimeMillis()).put((byte) 1).array());
		byte[] head = ByteBuffer.allocate(57 + 8 + 256).put(d, 0, 57).putInt(txCounter).putInt(total).put(internal).array();
		byte[] sig = signature(head);
		lastInternalData = ByteBuffer.allocate(565).putInt(1).put(internal).put(d, 8, 40).put(d, 48, 9).put(sig).array();
		return ok(head, sig);
	}

	byte[] startAudit() throws Exception {
		long sum = num("sum");
		byte[] body = rsa(ByteBuffer.allocate(36).put(uid).putLong(sum).putLong(num("limit")).putInt((int) num("total")).putLong(System.currentTimeMillis()).array());
		byte[] reply = ByteBuffer.allocate(512).put(body).put(signature(body)).array();
		put("audit.sum", sum);
		st.setProperty("audit.hash", toHex(MessageDigest.getInstance("SHA-256").digest(reply)));
		save();
		return ok(reply);
	}

	byte[] endAudit(byte[] data) throws IOException {
		if (!toHex(data).equals(st.getProperty("audit.hash"))) return sw(0x6A80);
		long sum = Math.max(0, num("sum") - num("audit.sum"));
		st.remove("audit.hash");
		st.remove("audit.sum");
		put("sum", sum);
		return ok();
	}

	long num(String k) {
		long def = k.equals("tries") ? MAX_TRIES : k.equals("limit") ? 1_000_000_000_000L : 0;
		return Long.parseLong(st.getProperty(k, String.valueOf(def)));
	}

	void put(String k, long v) throws IOException {
		st.setProperty(k, String.valueOf(v));
		save();
	}

	void save() throws IOException {
		try (Writer w = Files.newBufferedWriter(stateFile)) { st.store(w, "virtual TaxCore card state (sum/limit x10000)"); }
	}

	byte[] rsa(byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, pub);
		return c.doFinal(plain);
	}

	byte[] signature(byte[] data) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	static byte[] bytes7(long v) {
		return Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(v).array(), 1, 8);
	}

	static byte[] ok(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) b.writeBytes(p);
		b.write(0x90);
		b.write(0x00);
		return b.toByteArray();
	}

	static byte[] sw(int sw) {
		return new byte[]{(byte) (sw >> 8), (byte) sw};
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String toHex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}

	static void log(String s) {
		System.out.println(new Date() + " " + s);
	}
}
