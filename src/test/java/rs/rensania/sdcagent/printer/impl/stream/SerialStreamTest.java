package rs.rensania.sdcagent.printer.impl.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerialStreamTest {

	@TempDir
	Path dir;

	@Test
	void bytesReachTheOtherEndOfAVirtualSerialPort() throws Exception {
		assumeTrue(new File("/usr/bin/socat").canExecute(), "socat is not installed");
		Path printer = dir.resolve("printer"), port = dir.resolve("port");
		// a virtual null-modem cable: two pseudo terminals joined by socat
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + printer).start();
		try {
			for (int i = 0; i < 100 && !(Files.exists(port) && Files.exists(printer)); i++) Thread.sleep(50);
			byte[] receipt = { 0x1B, 0x40, 'R', 'a', 0xD, 0xA, 0x1D, 0x56, 0x00 };
			try (DataInputStream in = new DataInputStream(new FileInputStream(printer.toFile()))) {
				// read before closing: closing the port flushes it, and on a pseudo terminal that drops what socat has not yet read
				try (SerialStream out = new SerialStream(port.toString(), 9600)) {
					out.write(receipt);
					byte[] received = new byte[receipt.length];
					assertTimeoutPreemptively(Duration.ofSeconds(10), () -> in.readFully(received));
					assertArrayEquals(receipt, received);
				}
			}
		} finally {
			socat.destroy();
		}
	}
}
