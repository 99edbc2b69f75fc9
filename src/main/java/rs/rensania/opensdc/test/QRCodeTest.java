/*
 * Manual check of QR code generation: a fixed long text is encoded into an image, and the returned
 * bytes are written to a new file.
 */
package rs.rensania.opensdc.test;

import com.google.zxing.WriterException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import rs.rensania.opensdc.util.QRCodeGenerator;

public class QRCodeTest {

	public static void main(String[] args) throws WriterException, IOException {

		QRCodeGenerator g = new QRCodeGenerator(300, 3);
		byte[] bytes = g.createQRCodeImage(
				"https://sandbox.suf.purs.gov.rs/v/?vl=A05OR044VjJKTk5HTjhWMkpQBQAANwQAADZy7QAAAAAAAAABfNE%2F460AAApSUzM0NTY0NTY1WEhtZSylsW%2BiJfMdYwzXSVQVYml7ATuZPG%2BYeCJa8qCYTX8A%2F5C%2Bq%2BuJ1z%2FxdBPAHX3nFB2VIOO40jKQYQE3tsI0NkIk4ZX2rYvPpgNsoPXR4TmtRsUam79c2xiaWtV325M8FaD5BDEHPgHTqSoBLPXRSDzaTCJyg%2BsVrggpDqELoyUEugsIhHY25F98TfGZma8sGP3DJ00h24IcSpAX2OkD3iZHA53QtMB8Giakafsh2yL%2B%2BPM6uUjFYFj0i7am2ILztgiuKygHBd3vxeyRI%2BMAJcvfYQP3Y4gxopYixfolCv5iG4fQu90lESlp88qw36XoEhqKfEEAaSwOhAo8vof3D%2FYfujoU5UxuS%2Bwkfs0RNO42P5ev%2F0iakUjKgqhej9hEcQtuTqm38O09Ypv2TGBVsvDxtxDNu1oNv30Dp%2FgQ18Bq6QNk%2FM2kX3%2F4PP8%2B4cGEhF3qrpFK%2BssLJpdJdk3Q367OjepQPvhIJ7Qu8R059fXq%2FQkLv7umbM9aS9EowcvX%2FbxTn%2FC8Opzv5TOIrV9SKkBh6Kd77BkRn04rXcXtiYBMDyGsNz%2BH2m7oi7SVKBe6lRwDkCOs7LywQEPsflXsXmhH%2F30LH7kpbU5HbwVhraLN%2B4E5zKkVcPdvIHGaQBl5Wmd8sxw4jlpaJ%2FJk5d%2FcfYYFyJZ0mA1gYEjivrBqq33qFwLfd1f%2BLGrOYPHw");

		// The file name is the current time in milliseconds, so each run writes a new file. The
		// backslash makes test a subfolder of the working directory only on Windows, and
		// Files.write fails if that folder does not exist.
		Files.write(new File("test\\" + new Date().getTime() + ".gif").toPath(), bytes);

	}

}
