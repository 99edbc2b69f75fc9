/*
 * Base for invoice commands: subclasses call export from processResponse, and it writes files
 * named with the command id into the from-sdc directory. The export method is read from the agent
 * configuration on every call. Depending on that method it writes a TXT dump of the response, the
 * journal, the decoded QR image and a PNG receipt rendered from the journal. It returns the
 * response only for the two methods that keep the original. File write failures are logged rather
 * than thrown, so processing continues.
 */
package rs.rensania.sdcagent.exchange.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.zxing.WriterException;

import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.util.JournalUtil;
import rs.rensania.opensdc.util.QRCodeGenerator;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.exchange.ExchangeCommandProcessor;
import rs.rensania.sdcagent.exchange.InvoiceExportMethod;
import rs.rensania.sdcagent.receipt.ReceiptImageGenerator;
import rs.rensania.sdcagent.service.AgentService;
import rs.rensania.sdcagent.util.TxtResponseExporter;

/**
 * Invoice commands: the signed invoice is exported to from-sdc by the configured {@link InvoiceExportMethod}.
 */
public abstract class InvoiceProcessor<Q> implements ExchangeCommandProcessor<Q, InvoiceResponse> {

	private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceProcessor.class);
	/**
	 * The TXT dump is always named like the invoice response file, for example
	 * InvoiceResponse-42.txt, whichever subclass exports it.
	 */
	private static final String TXT_RESPONSE_NAME = "InvoiceResponse";

	protected AgentConfig agentConfig;
	protected AgentService agentService;
	private ReceiptImageGenerator receiptImageGenerator;
	private QRCodeGenerator qrCodeGenerator = new QRCodeGenerator(0, 3);

	protected InvoiceProcessor(AgentConfig agentConfig, AgentService agentService) {
		this.agentConfig = agentConfig;
		this.agentService = agentService;
		this.receiptImageGenerator = new ReceiptImageGenerator();
		this.receiptImageGenerator.setFontSize(20);
	}

	/**
	 * Writes the exports of the method and returns the response when the method includes the original.
	 */
	protected InvoiceResponse export(InvoiceResponse response, String id, File fromSdc) {
		String journal = response.getJournal();
		// valueOf needs the configured text to match a constant name exactly, case included; any
		// other value throws IllegalArgumentException out of processResponse.
		switch (InvoiceExportMethod.valueOf(agentConfig.get(AgentParameter.PROP_EXCHANGE_EXPORT_METHOD))) {
		case Original:
			return response;
		case OriginalAndImage:
			exportReceiptImage(journal, response.getVerificationUrl(), id, fromSdc);
			return response;
		case JournalAndQrCode:
			exportTxt(response, id, fromSdc);
			exportJournal(journal, id, fromSdc);
			// The QR value is optional in the response; without it no QR file is written, but the
			// TXT and journal exports still run.
			if (response.getVerificationQRCode() != null) {
				exportQrCode(response.getVerificationQRCode().getValue(), id, fromSdc);
			}
			// Under this method the receipt image is an extra, written only when the export-image
			// flag is set.
			if (agentConfig.getBoolean(AgentParameter.PROP_EXCHANGE_EXPORT_IMAGE)) {
				exportReceiptImage(journal, response.getVerificationUrl(), id, fromSdc);
			}
			return null;
		case ReceiptImage:
			exportReceiptImage(journal, response.getVerificationUrl(), id, fromSdc);
			return null;
		// None lands here: no file is written and, because null is returned, no response file
		// either.
		default:
			return null;
		}
	}

	private void exportTxt(InvoiceResponse response, String id, File fromSdc) {
		// For id 42 this is fromSdc/InvoiceResponse-42.txt.
		File file = new File(fromSdc.getPath() + File.separator + TXT_RESPONSE_NAME + "-" + id + ".txt");
		try (TxtResponseExporter exporter = new TxtResponseExporter(file)) {
			exporter.export(response);
		} catch (IOException e) {
			LOGGER.warn("Couldn't export InvoiceResponse to TXT file " + file.getPath(), e);
		}
	}

	private void exportJournal(String journal, String id, File fromSdc) {
		// A missing or empty journal writes no file at all, rather than an empty one.
		if (journal == null || "".equals(journal)) return;

		File file = new File(fromSdc.getPath() + File.separator + "Journal-" + id + ".txt");
		LOGGER.debug("Exporting journal to " + file.getPath());
		try (FileWriter writer = new FileWriter(file)) {
			// Directives are stripped by JournalUtil.clearJournal unless their export is enabled;
			// FileWriter writes with the platform default charset.
			if (!agentConfig.getBoolean(AgentParameter.PROP_EXCHANGE_EXPORT_DIRECTIVES)) {
				journal = JournalUtil.clearJournal(journal);
			}
			writer.append(journal);
		} catch (IOException e) {
			LOGGER.warn("Couldn't export journal to file " + file.getPath(), e);
		}
	}

	private void exportQrCode(String verificationQrCode, String id, File fromSdc) {
		if (verificationQrCode == null || "".equals(verificationQrCode)) return;

		String imageFormat = agentConfig.get(AgentParameter.PROP_EXCHANGE_EXPORT_QR_CODE_FORMAT);
		// The configured format names the ImageIO writer and, lowercased with jpeg shortened, the
		// extension: JPEG gives QR-42.jpg and PNG gives QR-42.png.
		File file = new File(fromSdc.getPath() + File.separator + "QR-" + id + "." + imageFormat.toLowerCase().replace("jpeg", "jpg"));
		LOGGER.debug("Exporting QR code to " + file.getPath());
		// The value is Base64 image data; invalid Base64 raises IllegalArgumentException out of
		// this method, while I/O errors are only logged.
		try (InputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(verificationQrCode))) {
			ImageIO.write(ImageIO.read(in), imageFormat, file);
		} catch (IOException e) {
			LOGGER.warn("Couldn't export QR code to file " + file.getPath(), e);
		}
	}

	private void exportReceiptImage(String journal, String verificationUrl, String id, File fromSdc) {
		File file = new File(fromSdc.getPath() + File.separator + "Receipt-" + id + ".png");
		try {
			// Without a verification URL the receipt is drawn with no QR code; a WriterException
			// from QR encoding is logged like an I/O failure.
			BufferedImage qrCode = verificationUrl != null ? qrCodeGenerator.createImage(verificationUrl) : null;
			ImageIO.write(receiptImageGenerator.generateReceiptImage(journal, qrCode, null, null), "PNG", file);
		} catch (IOException | WriterException e) {
			LOGGER.warn("Couldn't export receipt to file " + file.getPath(), e);
		}
	}
}
