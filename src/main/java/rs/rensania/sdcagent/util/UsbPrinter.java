/*
 * Wraps a USB device seen as a printer and resolves its printer interface and endpoints from the
 * active configuration on every call, keeping only the device reference. getDeviceId formats the
 * vendor and product IDs as the printer's identifier.
 */
package rs.rensania.sdcagent.util;

import java.nio.ByteBuffer;
import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbEndpoint;
import javax.usb.UsbInterface;

import rs.rensania.opensdc.util.StringUtil;

public class UsbPrinter {

	public static final byte PRINTER_BASE_CLASS = 0x07;

	private UsbDevice device;

	public UsbPrinter(UsbDevice device) {
		this.device = device;
	}

	public short getVendorId() {
		return device.getUsbDeviceDescriptor().idVendor();
	}

	public short getProductId() {
		return device.getUsbDeviceDescriptor().idProduct();
	}

	public UsbEndpoint getInput() {
		return getEndpoint(UsbConst.ENDPOINT_DIRECTION_IN);
	}

	public UsbEndpoint getOutput() {
		return getEndpoint(UsbConst.ENDPOINT_DIRECTION_OUT);
	}

	@SuppressWarnings("unchecked")
	public UsbInterface getInterface() {
		UsbConfiguration configuration = device.getActiveUsbConfiguration();
		return (UsbInterface) ((List<UsbInterface>) configuration.getUsbInterfaces()).stream()
				.filter(UsbPrinter::isPrinterInterface).findFirst().orElse(null);
	}

	@SuppressWarnings("unchecked")
	private UsbEndpoint getEndpoint(byte direction) {
		UsbInterface iface = getInterface();
		if (iface == null) {
			return null;
		}
		UsbEndpoint endpoint = null;
		for (UsbEndpoint temp : (List<UsbEndpoint>) iface.getUsbEndpoints()) {
			if (temp.getDirection() == direction) {
				endpoint = temp;
			}
		}
		return endpoint;
	}

	@Override
	public String toString() {
		return getDeviceId();
	}

	public String getDeviceId() {
		// ByteBuffer writes each short big-endian, high byte first, before the two byte arrays are
		// joined with a colon.
		byte[] vendor = ByteBuffer.allocate(2).putShort(getVendorId()).array();
		byte[] product = ByteBuffer.allocate(2).putShort(getProductId()).array();
		return StringUtil.byteArrToString(vendor, "") + ":" + StringUtil.byteArrToString(product, "");
	}

	// printer class or vendor-specific class (0xFF)
	public static boolean isPrinterInterface(UsbInterface iface) {
		// bInterfaceClass is a signed byte, so the vendor-specific 0xFF reads as -1.
		return iface.getUsbInterfaceDescriptor().bInterfaceClass() == PRINTER_BASE_CLASS
				|| iface.getUsbInterfaceDescriptor().bInterfaceClass() == -1;
	}

}
