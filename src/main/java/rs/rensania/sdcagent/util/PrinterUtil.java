/*
 * Finds USB printers by walking the device tree from the root hub, and looks up Java print
 * services by name. getAllUsbDevices flattens the hub tree into leaf devices,
 * getAvailableUsbPrinters keeps those with a printer-class interface that has both an IN and an
 * OUT endpoint, and getUsbPrinter filters that list by vendor and product ID. Each call scans the
 * bus again, and nothing is cached between calls.
 */
package rs.rensania.sdcagent.util;

import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.print.PrintService;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbEndpoint;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(PrinterUtil.class);

	/**
	 * Only the first interface that passes isPrinterInterface is checked for endpoints, and a
	 * device is kept only when that interface has both directions. Devices missing one are logged
	 * as vendor:product and skipped.
	 */
	@SuppressWarnings("unchecked")
	public static List<UsbPrinter> getAvailableUsbPrinters() {
		List<UsbPrinter> printers = new ArrayList<>();
		try {
			for (UsbDevice device : getAllUsbDevices()) {
				UsbConfiguration configuration = device.getActiveUsbConfiguration();
				UsbInterface iface = null;
				for (UsbInterface temp : (List<UsbInterface>) configuration.getUsbInterfaces()) {
					if (UsbPrinter.isPrinterInterface(temp)) {
						iface = temp;
						break;
					}
				}
				if (iface != null) {
					UsbEndpoint input = null;
					UsbEndpoint output = null;
					for (UsbEndpoint endpoint : (List<UsbEndpoint>) iface.getUsbEndpoints()) {
						if (endpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_OUT) {
							output = endpoint;
						} else if (endpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN) {
							input = endpoint;
						}
					}
					if (output != null && input != null) {
						printers.add(new UsbPrinter(device));
					} else {
						if (output == null) {
							LOGGER.debug("Printer doesn't have output endpoint [{}]",
									device.getUsbDeviceDescriptor().idVendor() + ":"
											+ device.getUsbDeviceDescriptor().idProduct());
						}
						if (input == null) {
							LOGGER.debug("Printer doesn't have input endpoint [{}]",
									device.getUsbDeviceDescriptor().idVendor() + ":"
											+ device.getUsbDeviceDescriptor().idProduct());
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception partway through the scan ends it, and the printers collected up to that
			// point are still returned.
			LOGGER.error("Error while searching for available USB printers", e);
		}
		return printers;
	}

	public static List<UsbDevice> getAllUsbDevices() {
		List<UsbDevice> devices = new ArrayList<>();
		try {
			// If the USB services cannot be reached, the failure is logged and an empty list is
			// returned.
			findAllUsbDevices(UsbHostManager.getUsbServices().getRootUsbHub(), devices);
		} catch (Exception e) {
			LOGGER.warn("Failed to access the root USB hub", e);
		}
		return devices;
	}

	@SuppressWarnings("unchecked")
	private static void findAllUsbDevices(UsbHub hub, List<UsbDevice> devices) {
		for (UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
			if (device.isUsbHub()) {
				findAllUsbDevices((UsbHub) device, devices);
			} else {
				devices.add(device);
			}
		}
	}

	/**
	 * A vendor/product pair shared by several attached printers yields any one of them.
	 */
	public static Optional<UsbPrinter> getUsbPrinter(short vendorId, short productId) {
		return getAvailableUsbPrinters().stream()
				.filter(printer -> printer.getVendorId() == vendorId && printer.getProductId() == productId).findAny();
	}
	
	/**
	 * Names are compared trimmed and case-insensitively, so " Receipt " matches "receipt"; returns
	 * the first match, or null when none matches.
	 */
	public static PrintService getPrintServiceByName(String printServiceName) {
		PrintService[] printServices = PrinterJob.lookupPrintServices();
		PrintService foundService = null;
		for (PrintService service : printServices) {
			if (service.getName().trim().equalsIgnoreCase(printServiceName.trim())) {
				foundService = service;
				break;
			}
		}
		return foundService;
	}
	
	/**
	 * Names are returned untrimmed, in lookup order.
	 */
	public static String[] getListPrintServicesNames() {
		PrintService[] printServices = PrinterJob.lookupPrintServices();
		String[] printServicesNames = new String[printServices.length];
		for (int i = 0; i < printServices.length; i++) {
			printServicesNames[i] = printServices[i].getName();
		}
		return printServicesNames;
	}

}
