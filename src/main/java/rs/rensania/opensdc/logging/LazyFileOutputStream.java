/*
 * OutputStream that creates its FileOutputStream only when bytes are first written. Both write
 * methods go through stream(), while flush and close act only on a stream that already exists.
 */
package rs.rensania.opensdc.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens the file on the first write, so an empty log file is never created.
 */
public class LazyFileOutputStream extends OutputStream {

	private final File file;
	private final boolean append;
	private OutputStream out;

	public LazyFileOutputStream(File file, boolean append) {
		this.file = file;
		this.append = append;
	}

	private OutputStream stream() throws IOException {
		// The first write creates the file, truncating it unless append is set; every later write
		// reuses the same stream.
		if (out == null) {
			out = new FileOutputStream(file, append);
		}
		return out;
	}

	@Override
	public void write(int b) throws IOException {
		stream().write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		stream().write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		if (out != null) {
			out.flush();
		}
	}

	@Override
	public void close() throws IOException {
		if (out != null) {
			out.close();
		}
	}
}
