/*
 * Runs the copy tool as a separate Java process over temporary folders and judges it by the files
 * it leaves. A successful restart must leave the update copied in, a success log and no download.
 * A restart that fails must be logged and must keep the download.
 */
package copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The updater's copy tool, run as UpdateService runs it: java -jar lib/copy-dir-1.0.jar SOURCE TARGET from the install folder. */
class MainTest {

	@Test
	void copiesUpdateOverInstallFolderRestartsAndRemovesDownload(@TempDir Path tmp) throws Exception {
		Path source = Files.createDirectories(tmp.resolve(".myLPFR/myLPFR-1.1"));
		Files.createDirectories(source.resolve("config"));
		Files.writeString(source.resolve("config/sdc.properties"), "application.version=1.1\n");
		Path script = Files.writeString(source.resolve("myLPFR.sh"), "#!/bin/sh\necho restarted > restarted.txt\n");
		// The start script must be executable, and this POSIX permission call makes it so; on a
		// file system without POSIX attributes the call throws.
		Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));

		Path target = Files.createDirectories(tmp.resolve("install"));
		Files.createDirectories(target.resolve("log"));
		Files.createDirectories(target.resolve("config"));
		Files.writeString(target.resolve("config/sdc.properties"), "application.version=1.0\n");

		Process copy = new ProcessBuilder("java", "-jar", new File("lib/copy-dir-1.0.jar").getAbsolutePath(),
				source.toString(), target.toString()).directory(target.toFile()).inheritIO().start();
		assertEquals(0, copy.waitFor());

		assertEquals("application.version=1.1\n", Files.readString(target.resolve("config/sdc.properties")));
		Path restarted = target.resolve("restarted.txt");
		// The tool may exit before the restarted script has run, so the test waits up to 50 × 100
		// ms = 5 s for the script's marker file.
		for (int i = 0; i < 50 && !Files.exists(restarted); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(restarted), "myLPFR.sh was started in the install folder");
		// Exactly one log must appear, named update-, then fourteen digits, then .log.
		File[] logs = target.resolve("log").toFile().listFiles((d, n) -> n.matches("update-\\d{14}\\.log"));
		assertEquals(1, logs.length);
		assertTrue(Files.readString(logs[0].toPath()).contains("Update succeeded"));
		// The whole .myLPFR folder, the parent of the update folder, must be gone, not only
		// myLPFR-1.1.
		assertFalse(Files.exists(tmp.resolve(".myLPFR")), "the download folder .myLPFR is removed");
	}

	@Test
	void keepsDownloadWhenTheRestartedProgramFailsAtItsStart(@TempDir Path tmp) throws Exception {
		Path source = Files.createDirectories(tmp.resolve(".myLPFR/myLPFR-1.1"));
		Path script = Files.writeString(source.resolve("myLPFR.sh"), "#!/bin/sh\nsleep 1\necho 'no Java found' >&2\nexit 1\n");
		Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
		Path target = Files.createDirectories(tmp.resolve("install"));
		Files.createDirectories(target.resolve("log"));

		Process copy = new ProcessBuilder("java", "-jar", new File("lib/copy-dir-1.0.jar").getAbsolutePath(),
				source.toString(), target.toString()).directory(target.toFile()).inheritIO().start();
		// The tool must exit with 0 even though the script fails. The log is read right after, so
		// the tool has to record the script's failure, which comes after its one-second sleep,
		// before it exits.
		assertEquals(0, copy.waitFor());

		String log = Files.readString(target.resolve("log").toFile().listFiles()[0].toPath());
		assertTrue(log.contains("Command error") && log.contains("no Java found") && !log.contains("Update succeeded"), log);
		assertTrue(Files.exists(source), "the download folder stays for another try");
	}
}
