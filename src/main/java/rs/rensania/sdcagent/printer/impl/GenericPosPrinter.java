/*
 * Prints receipts and reports on an operating-system printer by rendering the journal text with a
 * chosen monospaced font, rather than sending ESC/POS text commands, and opens a cash drawer with
 * ESC/POS pin pulses. Every operation starts from the printer.name setting in AgentConfig,
 * resolved through PrinterUtil.getPrintServiceByName. Both print paths fill a PrintableReceipt
 * from the request and the font, margin and spacing settings on the calling thread. They then hand
 * the actual print to a new background thread, so they return before printing finishes and report
 * failures only to the log.
 */
package rs.rensania.sdcagent.printer.impl;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.awt.image.BufferedImage;

import javax.print.PrintService;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.print.FontRegistry;
import rs.rensania.opensdc.print.PrintableReceipt;
import rs.rensania.opensdc.util.QRCodeGenerator;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.printer.InvoicePrintRequest;
import rs.rensania.sdcagent.printer.PrinterConfigurationException;
import rs.rensania.sdcagent.printer.ReceiptPrinter;
import rs.rensania.sdcagent.printer.ReportPrintRequest;
import rs.rensania.sdcagent.printer.impl.ui.GenericPosPrinterConfigPanel;
import rs.rensania.sdcagent.util.PrinterUtil;

@Component
@ConditionalOnBean(AgentConfig.class)
public class GenericPosPrinter implements ReceiptPrinter {

	private static final Logger LOGGER = LoggerFactory.getLogger(GenericPosPrinter.class);

	/**
	 * Shares the printer.name key with EscPosStandardPrinter; the remaining settings are stored as
	 * strings and read through getInt or getBoolean where numbers or flags are needed.
	 */
	public static final AgentParameter PROP_PRINTER_NAME = new AgentParameter("printer.name", null);
	public static final AgentParameter PROP_PRINTER_DPI = new AgentParameter("printer.dpi", "72");
	public static final AgentParameter PROP_FONT_NAME = new AgentParameter("printer.font-name", "Consolas");
	public static final AgentParameter PROP_FONT_SIZE = new AgentParameter("printer.font-size", "22");
	public static final AgentParameter PROP_FONT_BOLD = new AgentParameter("printer.font-bold", "true");
	public static final AgentParameter PROP_LINE_SPACING = new AgentParameter("printer.line-spacing-generic", "6");
	public static final AgentParameter PROP_MARGIN_LEFT = new AgentParameter("printer.left-margin", "0");
	public static final AgentParameter PROP_MARGIN_TOP = new AgentParameter("printer.top-margin", "0");
	public static final AgentParameter PROP_QR_SIZE = new AgentParameter("printer.qr-code-size", "4");
	/**
	 * Marker value of the QR size setting that selects automatic sizing; any other value is parsed
	 * as an integer size in createQRCode.
	 */
	public static final String QR_SIZE_AUTO = "Auto";

	private AgentConfig agentConfig;

	@Autowired
	public GenericPosPrinter(AgentConfig agentConfig) {
		this.agentConfig = agentConfig;
	}

	@Override
	public void printReceipt(InvoicePrintRequest req) {
		final String printerName = agentConfig.get(PROP_PRINTER_NAME);
		LOGGER.debug("Selected printer: " + printerName);
		PrintService printService = PrinterUtil.getPrintServiceByName(printerName);

		LOGGER.debug("Sending request to print service [ {} ]", printService);

		// Kept as a string because it may be the Auto marker, which is checked twice: once for the
		// generator size and once for setAdjustQrCode.
		final String qrCodeSizeString = agentConfig.get(PROP_QR_SIZE);

		final BufferedImage qrCode = createQRCode(req.getInvoiceResponse().getVerificationUrl(), qrCodeSizeString);

		final String fontName = agentConfig.get(PROP_FONT_NAME);
		// An unregistered font name falls back to a generic Monospaced entry instead of failing
		// the print.
		FontRegistry.FontEntry fontEntry = FontRegistry.getMonospacedFontByName(fontName)
				.orElse(new FontRegistry.FontEntry(FontRegistry.MONOSPACED, "Monospaced", 20, 1.0, 1.0, 1));

		final int fontSize = agentConfig.getInt(PROP_FONT_SIZE);
		final boolean bold = agentConfig.getBoolean(PROP_FONT_BOLD);
		final int lineSpacing = agentConfig.getInt(PROP_LINE_SPACING);
		final int leftMargin = agentConfig.getInt(PROP_MARGIN_LEFT);
		final int topMargin = agentConfig.getInt(PROP_MARGIN_TOP);
		final int dpi = agentConfig.getInt(PROP_PRINTER_DPI);

		final PrintableReceipt receipt = new PrintableReceipt(req.getInvoiceResponse().getJournal());
		receipt.setQrCode(qrCode);
		// Receipts built from a bare journal have no invoice request, so identification is set
		// only when a request exists, and only to a non-null value when it also has journal
		// options.
		if(req.getInvoiceRequest() != null) {
			receipt.setIdentification(req.getInvoiceRequest().getJournalOptions() != null ? req.getInvoiceRequest().getJournalOptions().getIdentification() : null);
		}
		receipt.setLogo(req.getLogo());
		receipt.setAdjustQrCode(QR_SIZE_AUTO.equals(qrCodeSizeString));
		receipt.setFont(fontEntry.getFontRegular(fontSize, bold));
		receipt.setFontEmphasized(fontEntry.getFontEmphasized(fontSize, bold));
		receipt.setLineSpacing(lineSpacing);
		receipt.setLeftMargin(leftMargin);
		receipt.setTopMargin(topMargin);
		receipt.setDpi(dpi);

		LOGGER.debug("Printing receipt {}", receipt);

		// Printing runs on a new thread named PrintReceipt, so the caller gets no result; an
		// exception from receipt.print is logged with the invoice number and then dropped.
		new Thread(() -> {
			try {
				LOGGER.debug(receipt.toString());
				receipt.print(printService);
				LOGGER.debug("Printing successfull");
			} catch (Exception e) {
				LOGGER.error(String.format("Failed to print receipt [%s]", req.getInvoiceResponse().getInvoiceNumber()), e);
			}
		}, "PrintReceipt").start();
	}

	/**
	 * Returns null when there is no verification URL or generation throws, so the receipt prints
	 * without a QR code. The size defaults to 3 for Auto and for unparsable values: "Auto" gives 3
	 * with adjustment turned on by the caller, "5" gives 5, and "abc" logs a warning and gives 3
	 * without adjustment.
	 */
	private BufferedImage createQRCode(String verificationURL, String qrCodeSizeString) {
		if(verificationURL != null) {
			int qrCodeSize = 3;
			if (!QR_SIZE_AUTO.equals(qrCodeSizeString)) {
				try {
					qrCodeSize = Integer.parseInt(qrCodeSizeString);
				} catch (Exception e) {
					LOGGER.warn("Failed to parse QR code size", e);
				}
			}
			try {
				return new QRCodeGenerator(0, qrCodeSize).createImage(verificationURL);
			} catch (Exception e) {
				LOGGER.error("Failed to generate QR code from InvoiceResponse", e);
				return null;
			}
		}else{
			return null;
		}

	}

	@Override
	public void printReceipt(String journal) {
		// Wraps a raw journal in a request that carries only a response, so the invoice request is
		// null and the identification step is skipped.
		printReceipt(InvoicePrintRequest.builder().withResponse(InvoiceResponse.builder().withJournal(journal).build()).build());
	}

	@Override
	public void printReceipt(ReportPrintRequest req) {
		final String printerName = agentConfig.get(PROP_PRINTER_NAME);
		LOGGER.debug("Selected printer: " + printerName);
		PrintService printService = PrinterUtil.getPrintServiceByName(printerName);

		LOGGER.debug("Sending request to print service [ {} ]", printService);

		final String fontName = agentConfig.get(PROP_FONT_NAME);
		FontRegistry.FontEntry fontEntry = FontRegistry.getMonospacedFontByName(fontName)
				.orElse(new FontRegistry.FontEntry(FontRegistry.MONOSPACED, "Monospaced", 20, 1.0, 1.0, 1));

		final int fontSize = agentConfig.getInt(PROP_FONT_SIZE);
		// Reports always use the bold variant and take line spacing from the font entry instead of
		// the line-spacing setting; top margin, DPI, logo and QR code are not set on this path.
		final boolean bold = true;
		final int lineSpacing = fontEntry.getLineSpacing();
		final int leftMargin = agentConfig.getInt(PROP_MARGIN_LEFT);

		final PrintableReceipt receipt = new PrintableReceipt(req.getReport().journal());
		receipt.setFont(fontEntry.getFontRegular(fontSize, bold));
		receipt.setFontEmphasized(fontEntry.getFontEmphasized(fontSize, bold));
		receipt.setLineSpacing(lineSpacing);
		receipt.setLeftMargin(leftMargin);

		// Uses the same detached thread as receipts, named PrintReport; failures are logged with
		// the report title.
		new Thread(() -> {
			try {
				LOGGER.debug(receipt.toString());
				receipt.print(printService);
				LOGGER.debug("Printing successfull");
			} catch (Exception e) {
				LOGGER.error(String.format("Failed to print report [%s]", req.getReport().title()), e);
			}
		}, "PrintReport").start();
	}

	@Override
	public void openDrawer() {
		final String printerName = agentConfig.get(PROP_PRINTER_NAME);
		// Returns silently when no printer is configured or none matches the name, so opening the
		// drawer never raises an error to the caller.
		if(printerName == null || printerName.length() == 0) return;

		PrintService printService = PrinterUtil.getPrintServiceByName(printerName);
		if(printService == null) return;

		// Try-with-resources closes the EscPos wrapper after both pulses; any failure while
		// opening the stream or pulsing is logged as a warning.
		try(EscPos escpos = new EscPos(new PrinterOutputStream(printService))) {
			EscPos.PinConnector pinConnector = EscPos.PinConnector.Pin_2;
			int t1 = 50;
			int t2 = 75;
			escpos.pulsePin(pinConnector, t1, t2);
			// Pulses pin 2 and then pin 5 with the same timing values, so a drawer wired to either
			// connector gets the signal.
			pinConnector = EscPos.PinConnector.Pin_5;
			escpos.pulsePin(pinConnector, t1, t2);
		} catch (Exception e) {
			LOGGER.warn("Failed to open drawer", e);
		}
	}

	@Override
	public void checkPrinterConfiguration() throws PrinterConfigurationException {
		final String printerName = agentConfig.get(PROP_PRINTER_NAME);
		// Only null counts as not set here, while openDrawer also treats an empty name as unset;
		// an empty name goes on to the lookup and is reported as not found if no service matches.
		if(printerName == null) throw new PrinterConfigurationException("agent.error.printer-not-set");
		if(PrinterUtil.getPrintServiceByName(printerName) == null) throw new PrinterConfigurationException("agent.error.printer-not-found", printerName);
	}

	@Override
	public JPanel getConfigurationPanel() {
		return new GenericPosPrinterConfigPanel(agentConfig);
	}

	@Override
	public String toString() {
		return "Generic POS Printer";
	}
}
