/*
 * Checks that LazyFileOutputStream creates its file only on the first write: a flush before any
 * write leaves no file, and after close the file holds exactly the bytes written.
 */
package rs.rensania.opensdc.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LazyFileOutputStreamTest {

	@Test
	void fileIsCreatedOnFirstWrite(@TempDir Path dir) throws Exception {
		File file = dir.resolve("error.log").toFile();
		try (LazyFileOutputStream out = new LazyFileOutputStream(file, true)) {
			out.flush();
			assertFalse(file.exists());
			out.write("error".getBytes());
		}
		assertEquals("error", Files.readString(file.toPath()));
	}
}
