/*
 * Exposes a UsbPrinter's output pipe as an OutputStream: the constructor claims the interface and
 * opens the pipe, each write is one synchronous submit, and close closes the pipe and then
 * releases the interface.
 */
package rs.rensania.sdcagent.printer.impl.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbPipe;

import rs.rensania.sdcagent.util.UsbPrinter;

// raw bytes to the OUT pipe of a USB printer; the interface is force-claimed while the stream is open
public class Usb4JavaStream extends OutputStream {

	private final UsbInterface iface;
	private final UsbPipe pipe;

	public Usb4JavaStream(UsbPrinter printer) throws IOException {
		iface = printer.getInterface();
		try {
			iface.claim(usbInterface -> true);
			pipe = printer.getOutput().getUsbPipe();
			pipe.open();
		} catch (UsbException e) {
			// Undoes a claim that succeeded before the pipe failed; release checks isClaimed, so a
			// claim that itself failed is left alone.
			release();
			throw new IOException("Failed to open printer USB pipe", e);
		}
	}

	@Override
	public void write(int b) throws IOException {
		// Single bytes go through the array path, one USB transfer per byte.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			// syncSubmit sends a whole array, so the slice is copied first; for example, off 2 and
			// len 3 send b[2], b[3] and b[4].
			pipe.syncSubmit(Arrays.copyOfRange(b, off, off + len));
		} catch (UsbException e) {
			throw new IOException("Failed to write to printer USB pipe", e);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			pipe.close();
		} catch (UsbException e) {
			throw new IOException("Failed to close printer USB pipe", e);
		} finally {
			// In finally, so the interface is released even when closing the pipe throws.
			release();
		}
	}

	private void release() throws IOException {
		try {
			if (iface.isClaimed()) iface.release();
		} catch (UsbException e) {
			throw new IOException("Failed to release printer USB interface", e);
		}
	}
}
