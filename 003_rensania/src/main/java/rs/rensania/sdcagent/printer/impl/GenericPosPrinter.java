/*
 * Prints receipts and reports on a printer chosen by its system print-service name. The journal
 * text is rendered through the opensdc ReceiptPrinter utility with a bundled monospaced TrueType
 * font. Both printing methods first load the font once and resolve the PrintService. They then
 * build a ReceiptPrinter from the journal and set its font size and service, plus the QR image and
 * left margin for invoices. Invoices print on the calling thread and reports on a separate thread,
 * and both share the cached font and service fields.
 */
package rs.rensania.sdcagent.printer.impl;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.util.QRCodeGenerator;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.printer.PrinterConfigurationException;
import rs.rensania.sdcagent.printer.ReceiptPrinter;
import rs.rensania.sdcagent.ui.print.GenericPosPrinterConfigPanel;
import rs.rensania.sdcagent.util.PrinterUtil;

@Component
@ConditionalOnBean(AgentConfig.class)
public class GenericPosPrinter implements ReceiptPrinter {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericPosPrinter.class);
    private static final QRCodeGenerator QR_CODE_GENERATOR = new QRCodeGenerator(0, 3);

    public static final String PROP_PRINTER_NAME = "printer.name";
    public static final String PROP_FONT_SIZE = "printer.font-size";
    public static final String PROP_MARGIN_LEFT = "0";

    private AgentConfig agentConfig;
    /**
     * Last resolved print service. It is reused while its name matches the configured printer name
     * and looked up again when that setting changes.
     */
    private PrintService printService;
    /**
     * Base font loaded lazily by loadFont; each print derives a sized copy of it.
     */
    private Font font;

    @Autowired
    public GenericPosPrinter(AgentConfig agentConfig) {
        this.agentConfig = agentConfig;
    }

    @Override
    public void printReceipt(InvoiceRequestAgent request, InvoiceResponse invoice) {
        loadFont();
        String printerName = agentConfig.get(PROP_PRINTER_NAME);
        LOGGER.debug("Selected printer: " + printerName);
        // Comparing names, instead of caching the service once, lets a printer change in the
        // configuration take effect on the next receipt.
        if (printService == null || !printService.getName().equals(printerName)) {
            printService = PrinterUtil.getPrintServiceByName(printerName);
        }
        LOGGER.debug("Sending receipt to print service [ {} ]", printService);
        BufferedImage qrCode = null;
        // A QR value in the response is Base64-decoded and read as an image. Any exception while
        // decoding or generating is logged and leaves qrCode null, and printing proceeds with that
        // null image.
        try {
            if (invoice.getVerificationQRCode() != null && invoice.getVerificationQRCode().getValue() != null) {
                qrCode = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(invoice.getVerificationQRCode().getValue())));
            }
            else {
                qrCode = QR_CODE_GENERATOR.createImage(invoice.getVerificationQRCode().getValue());
            }
        }
        catch (Exception e) {
            LOGGER.error("Couldn't read or generate QR code from InvoiceResponse", e);
        }
        // Font size defaults to 20 for invoices. A non-numeric setting makes parseInt throw
        // NumberFormatException out of this method.
        int fontSize = Integer.parseInt(agentConfig.get(PROP_FONT_SIZE, "20"));
        int leftMargin = Integer.parseInt(agentConfig.get(PROP_MARGIN_LEFT, "0"));
        rs.rensania.opensdc.util.ReceiptPrinter printer = new rs.rensania.opensdc.util.ReceiptPrinter(invoice.getJournal());
        printer.setQrCode(qrCode);
        printer.setFont(font.deriveFont((float) fontSize));
        printer.setLeftMargin(leftMargin);
        printer.setPrintService(printService);
        // Printing runs on the caller's thread. A PrinterException is logged with the invoice
        // number and not rethrown.
        try {
            printer.print();
        } catch (PrinterException e) {
            LOGGER.error(String.format("Failed to print receipt [%s]", invoice.getInvoiceNumber()), e);
        }
    }

    @Override
    public void printReceipt(String journal) {
    }

    @Override
    public void printReceipt(Report report) {
        loadFont();
        String printerName = agentConfig.get(PROP_PRINTER_NAME);
        LOGGER.debug("Selected printer: " + printerName);
        if (printService == null || !printService.getName().equals(printerName)) {
            printService = PrinterUtil.getPrintServiceByName(printerName);
        }
        LOGGER.debug("Sending receipt to print service [ {} ]", printService);
        // Reports default to size 8 instead of 20 and get no QR code or left margin.
        int fontSize = Integer.parseInt(agentConfig.get(PROP_FONT_SIZE, "8"));
        rs.rensania.opensdc.util.ReceiptPrinter printer = new rs.rensania.opensdc.util.ReceiptPrinter(report.journal());
        printer.setFont(font.deriveFont((float) fontSize));
        printer.setPrintService(printService);
        // The job runs on a new thread named "Print", so this method returns at once and print
        // failures are only logged with the report title.
        Thread t = new Thread(() -> {
            try {
                printer.print();
            } catch (PrinterException e) {
                LOGGER.error(String.format("Failed to print receipt [%s]", report.title()), e);
            }
        }, "Print");
        t.start();
    }

    @Override
    public void checkPrinterConfiguration() throws PrinterConfigurationException {
        String printerName = agentConfig.get(PROP_PRINTER_NAME);
        if (printerName == null) {
            throw new PrinterConfigurationException("agent.error.printer-not-set");
        }
        if (PrinterUtil.getPrintServiceByName(printerName) == null) {
            throw new PrinterConfigurationException("agent.error.printer-not-found", printerName);
        }
    }

    @Override
    public JPanel getConfigurationPanel() {
        return new GenericPosPrinterConfigPanel(agentConfig);
    }

    /**
     * Loads the font from the classpath only while font is still null. On failure the error is
     * logged and font stays null, so the next call tries again.
     */
    private void loadFont() {
        if (font == null) {
            try (InputStream is = AgentConfig.class.getClassLoader().getResourceAsStream("rs/rensania/sdcagent/receipt/IBMPlexMono-Regular.ttf")) {
                font = Font.createFont(Font.TRUETYPE_FONT, is);
                LOGGER.debug("Receipt font loaded: " + font);
            } catch (Exception e) {
                LOGGER.error("Failed to load receipt font", e);
            }
        }
    }

    @Override
    public String toString() {
        return "Generic POS Printer";
    }
}
