/*
 * Sends ESC/POS output straight to a USB printer identified by a vendor and product id pair stored
 * under printer.usb-printer. The descriptor holds the two ids separated by a colon; each part is
 * turned into bytes by StringUtil.stringToByteArr, and its first two bytes are read as a
 * big-endian short. provideOutputStream finds the device through PrinterUtil.getUsbPrinter and
 * wraps it in a Usb4JavaStream. checkPrinterConfiguration runs the same parsing and lookup and
 * also test-claims the device's USB interface.
 */
package rs.rensania.sdcagent.printer.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Optional;

import javax.swing.JPanel;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.util.StringUtil;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.printer.PrinterConfigurationException;
import rs.rensania.sdcagent.printer.impl.stream.Usb4JavaStream;
import rs.rensania.sdcagent.printer.impl.ui.EscPosUsbPrinterConfigPanel;
import rs.rensania.sdcagent.util.PrinterUtil;
import rs.rensania.sdcagent.util.UsbPrinter;

@Component
@ConditionalOnBean(AgentConfig.class)
public class EscPosUsbPrinter extends EscPosPrinter {

	private static final Logger LOGGER = LoggerFactory.getLogger(EscPosUsbPrinter.class);

	public static final AgentParameter PROP_USB_PRINTER = new AgentParameter("printer.usb-printer", null);

	private AgentConfig agentConfig;

	public EscPosUsbPrinter(AgentConfig agentConfig, ApplicationEventPublisher eventPublisher) {
		super(agentConfig, eventPublisher);
		this.agentConfig = agentConfig;
	}

	@Override
	public JPanel getConfigurationPanel() {
		return new EscPosUsbPrinterConfigPanel(agentConfig);
	}

	@Override
	protected OutputStream provideOutputStream() throws IOException {
		final String printerDescriptor = agentConfig.get(PROP_USB_PRINTER);
		
		// Only the first two colon-separated parts are used, the first as vendor id and the second
		// as product id.
		String[] split = printerDescriptor.split(":");
		short vendorId = ByteBuffer.wrap(StringUtil.stringToByteArr(split[0])).getShort();
		short productId = ByteBuffer.wrap(StringUtil.stringToByteArr(split[1])).getShort();
		
		Optional<UsbPrinter> printer = PrinterUtil.getUsbPrinter(vendorId, productId);
		return new Usb4JavaStream(printer.get());
	}

	@Override
	public void checkPrinterConfiguration() throws PrinterConfigurationException {
		final String printerName = agentConfig.get(PROP_USB_PRINTER);

		if(printerName == null) throw new PrinterConfigurationException("agent.error.printer-not-set");

		// The zero start values only satisfy definite assignment: either both ids are parsed or
		// the method throws.
		short vendorId = 0, productId = 0;
		String[] split = printerName.split(":");
		// Every parse failure is caught here, including a descriptor without a colon (no second
		// part) and a part yielding fewer than two bytes. Each is reported as printer-not-found,
		// not as a separate parse error.
		try {
			vendorId = ByteBuffer.wrap(StringUtil.stringToByteArr(split[0])).getShort();
			productId = ByteBuffer.wrap(StringUtil.stringToByteArr(split[1])).getShort();
		} catch (Exception e) {
			LOGGER.warn("Unparsable printer descriptor value: " + printerName, e);
			throw new PrinterConfigurationException("agent.error.printer-not-found", printerName);
		}
		Optional<UsbPrinter> printer = PrinterUtil.getUsbPrinter(vendorId, productId);
		if (!printer.isPresent()) throw new PrinterConfigurationException("agent.error.printer-not-found", printerName);

		UsbInterface iface = printer.get().getInterface();
		try {
			// A policy returning true asks the javax.usb implementation to force the claim, so the
			// check can take the interface even if another driver holds it.
			iface.claim(new UsbInterfacePolicy() {
				@Override
				public boolean forceClaim(UsbInterface usbInterface) {
					return true;
				}
			});
		} catch (Exception e) {
			LOGGER.warn("Failed to claim printer USB interface", e);
			throw new PrinterConfigurationException("agent.error.printer-claim-error", printerName);
		} finally {
			if (iface != null && iface.isClaimed()) {
				try {
					iface.release();
				} catch (Exception ue) {
					LOGGER.warn("Failed to release printer USB interface", ue);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "ESC/POS USB Printer";
	}
}
