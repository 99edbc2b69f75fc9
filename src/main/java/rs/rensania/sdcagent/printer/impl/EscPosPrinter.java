/*
 * Turns receipts, report journals and drawer-open requests into ESC/POS command bytes and writes
 * them to an output stream that each subclass supplies. Every public entry point first calls
 * selectProtocol to set the protocol field. It then takes either the image path, where
 * ReceiptImageGenerator renders the journal to bitmaps, or the native path, where the journal is
 * printed line by line as text with native QR and barcode commands. A whole job is built in a
 * ByteArrayOutputStream and written in one call at the end, so a failure while building sends
 * nothing. Failures are logged and published as an error Notification instead of being thrown.
 */
package rs.rensania.sdcagent.printer.impl;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.PrintModeStyle;
import com.google.zxing.WriterException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.print.FontRegistry;
import rs.rensania.opensdc.util.JournalUtil;
import rs.rensania.opensdc.util.QRCodeGenerator;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.AgentParameter;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.printer.InvoicePrintRequest;
import rs.rensania.sdcagent.printer.ReceiptPrinter;
import rs.rensania.sdcagent.printer.ReportPrintRequest;
import rs.rensania.sdcagent.printer.impl.escpos.ESCStringWriter;
import rs.rensania.sdcagent.printer.impl.escpos.EscPosProtocol;
import rs.rensania.sdcagent.printer.impl.escpos.impl.EscPosDatecsEP700;
import rs.rensania.sdcagent.printer.impl.escpos.impl.EscPosEpsonTMT20III;
import rs.rensania.sdcagent.receipt.ReceiptImageGenerator;

public abstract class EscPosPrinter implements ReceiptPrinter {

    private static final Logger LOGGER = LoggerFactory.getLogger(EscPosPrinter.class);
    /**
     * Shared by all instances; printReceiptAsImage overwrites every setting it uses before each
     * render, so one print's settings do not depend on the previous print.
     */
    private static final ReceiptImageGenerator RECEIPT_GENERATOR = new ReceiptImageGenerator();

    /**
     * Matched against the simple class names in protocols; an unknown name falls back to
     * protocols[0].
     */
    public static final AgentParameter PROP_PROTOCOL = new AgentParameter(
            "printer.esc-pos.protocol",
            EscPosEpsonTMT20III.class.getSimpleName());

    /**
     * Only the exact value "Image" selects the image path; any other value takes the native path.
     */
    public static final AgentParameter PROP_PRINTING_METHOD = new AgentParameter(
            "printer.printing-method",
            PrintingMethod.Image.name(),
            PrintingMethod.values());

    public static final AgentParameter PROP_JUSTIFICATION = new AgentParameter(
            "printer.justification",
            EscPosConst.Justification.Left_Default.name(),
            EscPosConst.Justification.values());

    public static final AgentParameter PROP_FONT = new AgentParameter(
            "printer.font",
            PrintModeStyle.FontName.Font_A_Default.name(),
            PrintModeStyle.FontName.values());

    /**
     * The pin and the two pulse times are passed together to protocol.pulsePin by
     * openDrawer(ByteArrayOutputStream).
     */
    public static final AgentParameter PROP_PULSE_PIN_CONNECTOR = new AgentParameter(
            "printer.pulse.pin-connector",
            EscPos.PinConnector.Pin_2.name(),
            EscPos.PinConnector.values());

    public static final AgentParameter PROP_PULSE_T1 = new AgentParameter(
            "printer.pulse.t1",
            "50");

    public static final AgentParameter PROP_PULSE_T2 = new AgentParameter(
            "printer.pulse.t2",
            "75");

    public static final AgentParameter PROP_LINE_SPACING = new AgentParameter(
            "printer.line-spacing",
            "40");

    /**
     * The Cyrillic table and charset pair goes to ESCStringWriter.Cyrillic, and the "other" pair
     * below goes to ESCStringWriter.Other, for native text printing only.
     */
    public static final AgentParameter PROP_CHARACTER_TABLE_CYR = new AgentParameter(
            "printer.character-table",
            "34");

    public static final AgentParameter PROP_CHARSET_CYR = new AgentParameter(
            "printer.charset",
            "IBM855");

    public static final AgentParameter PROP_CHARACTER_TABLE_OTHER = new AgentParameter(
            "printer.character-table-other",
            "18");

    public static final AgentParameter PROP_CHARSET_OTHER = new AgentParameter(
            "printer.charset-other",
            "IBM852");

    /**
     * Used only by the native path; Native falls back to an image QR code when the protocol lacks
     * QR support.
     */
    public static final AgentParameter PROP_QR_CODE_METHOD = new AgentParameter(
            "printing.qr-code-method",
            PrintingMethod.Native.name(),
            PrintingMethod.values());

    /**
     * Target size for Scalr.resize when the QR image supplied with the invoice is decoded on the
     * native path.
     */
    public static final AgentParameter PROP_QR_CODE_IMAGE_SIZE = new AgentParameter(
            "printing.qr-code-image-size",
            "300");


    /**
     * Module size passed to printQrCode, or to QRCodeGenerator when the native QR falls back to an
     * image.
     */
    public static final AgentParameter PROP_QR_CODE_NATIVE_SIZE = new AgentParameter(
            "printing.qr-code-native-size",
            "4");


    /**
     * Multipart prints each part from generateReceiptImageParts as its own image, and Single
     * prints one combined image. A value matching neither name makes valueOf throw, which ends in
     * the printing-failed notification.
     */
    public static final AgentParameter PROP_IMAGE_METHOD = new AgentParameter(
            "printer.image-method",
            ImageMethod.Multipart.name(),
            ImageMethod.values());

    public static final AgentParameter PROP_FONT_NAME = new AgentParameter(
            "printer.font-name",
            "Consolas");

    public static final AgentParameter PROP_FONT_SIZE = new AgentParameter(
            "printer.font-size",
            "22");

    public static final AgentParameter PROP_FONT_BOLD = new AgentParameter(
            "printer.font-bold",
            "true");

    public static final AgentParameter PROP_LINE_SPACING_IMAGE = new AgentParameter(
            "printer.line-spacing-image",
            "6");

    public static final AgentParameter PROP_MARGIN_LEFT = new AgentParameter(
            "printer.left-margin",
            "0");

    public static final AgentParameter PROP_MARGIN_TOP = new AgentParameter(
            "printer.top-margin",
            "20");

    /**
     * On the image path, "Auto" enables the generator's QR adjustment and gives module size 3,
     * while a number sets the module size directly.
     */
    public static final AgentParameter PROP_QR_SIZE = new AgentParameter(
            "printer.qr-code-size",
            "4");


    public static final String QR_SIZE_AUTO = "Auto";

    /**
     * Static and replaced by every constructor call, so getSupportedProtocols returns null until
     * an instance exists.
     */
    private static EscPosProtocol[] protocols;

    private final AgentConfig agentConfig;
    private ApplicationEventPublisher eventPublisher;
    /**
     * Set by selectProtocol at the start of each public method; the private helpers all read it
     * and assume it is already set.
     */
    private EscPosProtocol protocol;


    public EscPosPrinter(AgentConfig agentConfig, ApplicationEventPublisher eventPublisher) {
        this.agentConfig = agentConfig;
        this.eventPublisher = eventPublisher;
        protocols = new EscPosProtocol[]{
                new EscPosEpsonTMT20III(),
                new EscPosDatecsEP700()
        };
    }

    public static EscPosProtocol[] getSupportedProtocols() {
        return protocols;
    }

    /**
     * Example: "EscPosDatecsEP700" selects the Datecs protocol, while a misspelled name silently
     * selects protocols[0], the Epson protocol.
     */
    private void selectProtocol() {
        String protocolName = agentConfig.get(PROP_PROTOCOL);
        protocol = Stream.of(protocols)
                .filter(p -> p.getClass().getSimpleName().equals(protocolName))
                .findFirst()
                .orElse(protocols[0]);
    }

    /**
     * A request without journal options prints with no identification barcode.
     */
    @Override
    public void printReceipt(InvoicePrintRequest req) {
        selectProtocol();
        InvoiceRequestAgent.JournalOptions journalOptions = req.getInvoiceRequest().getJournalOptions();
        if (agentConfig.get(PROP_PRINTING_METHOD).equals(PrintingMethod.Image.name())) {
            printReceiptAsImage(
                    req.getInvoiceResponse(),
                    journalOptions != null ? journalOptions.getIdentification() : null,
                    req.getLogo());
        } else {
            printReceiptNative(
                    req.getInvoiceResponse(),
                    journalOptions != null ? journalOptions.getIdentification() : null,
                    req.getLogo());
        }
    }

    /**
     * The String overload calls selectProtocol again, so this first call has no extra effect.
     */
    @Override
    public void printReceipt(ReportPrintRequest req) {
        selectProtocol();
        printReceipt(req.getReport().journal());
    }

    /**
     * Plain journals have no QR code, identification or logo, so those arguments are null on both
     * paths.
     */
    @Override
    public void printReceipt(String journal) {
        selectProtocol();
        if (agentConfig.get(PROP_PRINTING_METHOD).equals(PrintingMethod.Image.name())) {
            printReceiptAsImage(journal, null, null, null);
        } else {
            printReceiptNative(journal, null, null, null, null);
        }
    }

    /**
     * Renders the journal and any QR code, identification and logo to bitmaps, then emits, in
     * order: configure, the image or images, default line spacing, a five-line feed, a full cut,
     * and the drawer pulse. Unlike the native path, the cut is sent without checking cutter
     * capability. Both catch blocks publish the same notification and differ only in the logged
     * message.
     */
    private void printReceiptAsImage(
            String journal,
            BufferedImage qrCode,
            InvoiceRequestAgent.JournalOptions.Identification identification,
            BufferedImage logo) {

        String fontName = agentConfig.get(PROP_FONT_NAME);
        int fontSize = agentConfig.getInt(PROP_FONT_SIZE);
        // An unregistered font name falls back to the generic Monospaced entry.
        FontRegistry.FontEntry fontEntry = FontRegistry.getMonospacedFontByName(fontName)
                .orElse(new FontRegistry.FontEntry(
                        FontRegistry.MONOSPACED,
                        "Monospaced",
                        20,
                        1d,
                        1d,
                        1));
        int leftMargin = agentConfig.getInt(PROP_MARGIN_LEFT);
        int topMargin = agentConfig.getInt(PROP_MARGIN_TOP);
        boolean bold = agentConfig.getBoolean(PROP_FONT_BOLD);
        int lineSpacing = agentConfig.getInt(PROP_LINE_SPACING_IMAGE);
        EscPosConst.Justification justification = EscPosConst.Justification.valueOf(agentConfig.get(PROP_JUSTIFICATION));

        RECEIPT_GENERATOR.setFontRegular(fontEntry.getFontRegular(fontSize, bold));
        RECEIPT_GENERATOR.setFontEmphasized(fontEntry.getFontEmphasized(fontSize, bold));
        RECEIPT_GENERATOR.setLineSpacing(lineSpacing);
        RECEIPT_GENERATOR.setTopMargin(topMargin);
        RECEIPT_GENERATOR.setLeftMargin(leftMargin);
        RECEIPT_GENERATOR.setAdjustQrCode(QR_SIZE_AUTO.equals(agentConfig.get(PROP_QR_SIZE)));

        // try-with-resources closes the subclass stream after the write, and also when building
        // fails.
        try (OutputStream outputStream = provideOutputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // configure comes first so that the printer starts the job in the protocol's base
            // state.
            protocol.configure(out);
            ImageMethod imageMethod = ImageMethod.valueOf(agentConfig.get(PROP_IMAGE_METHOD));
            if (imageMethod == ImageMethod.Multipart) {
                List<BufferedImage> receiptParts = RECEIPT_GENERATOR.generateReceiptImageParts(
                        journal,
                        qrCode,
                        identification,
                        logo);
                for (BufferedImage part : receiptParts) {
                    protocol.printImage(part, justification, out);
                }
            } else {
                protocol.printImage(
                        RECEIPT_GENERATOR.generateReceiptImage(
                                journal,
                                qrCode,
                                identification,
                                logo),
                        justification,
                        out);
            }
            protocol.setDefaultLineSpacing(out);
            protocol.feed(5, out);
            protocol.cut(EscPos.CutMode.FULL, out);
            // Appends the pulse only if the protocol has drawer support; errors inside are logged
            // there and do not stop the print.
            openDrawer(out);
            byte[] bytes = out.toByteArray();
            // Sent as one write only after the whole job is built, so a failure earlier sends
            // nothing.
            outputStream.write(bytes, 0, bytes.length);
            LOGGER.debug("Printing successful");
        } catch (IOException e) {
            LOGGER.error("Failed to print receipt image", e);
            eventPublisher.publishEvent(Notification.error(
                    agentConfig.getMessage("agent.label"),
                    "agent.error.printing-failed",
                    this));
        } catch (Exception e) {
            LOGGER.error("Failed to print receipt", e);
            eventPublisher.publishEvent(Notification.error(
                    agentConfig.getMessage("agent.label"),
                    "agent.error.printing-failed",
                    this));
        }
    }

    /**
     * The QR code is regenerated from the verification URL; the QR image sent with the invoice is
     * not used on this path.
     */
    private void printReceiptAsImage(
            InvoiceResponse invoice,
            InvoiceRequestAgent.JournalOptions.Identification identification,
            BufferedImage logo) {
        LOGGER.debug("Printing receipt as image [ {} ]", invoice.getInvoiceNumber());
        String qrCodeSizeString = agentConfig.get(PROP_QR_SIZE);
        BufferedImage qrCode = createQRCodeImage(invoice.getVerificationUrl(), qrCodeSizeString);
        printReceiptAsImage(invoice.getJournal(), qrCode, identification, logo);
    }

    /**
     * Returns null when the URL is null or generation fails, and the receipt is then rendered
     * without a QR code. Size example: "Auto" gives 3, "6" gives 6, and "abc" logs a warning and
     * keeps 3.
     */
    private BufferedImage createQRCodeImage(String verificationURL, String qrCodeSizeString) {
        if (verificationURL != null) {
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
        }
        return null;
    }

    /**
     * Native text path. Each journal line is printed with printLn and a one-line feed; a QR marker
     * line is replaced by a QR code. The identification barcode goes at the top or bottom, and the
     * cut is sent only when the protocol has a cutter. A null journal fails in split and is
     * handled by the general catch.
     */
    private void printReceiptNative(
            String journal,
            @SuppressWarnings("unused") BufferedImage qrCodeImage,
            String verificationUrl,
            InvoiceRequestAgent.JournalOptions.Identification identification,
            BufferedImage logo) {
        try (OutputStream outputStream = provideOutputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Splits on CRLF or LF, so "a\r\nb\nc" gives three lines; split drops trailing empty
            // strings, so blank lines at the end of the journal are not printed.
            String[] lines = journal.split("\r\n|\n");
            EscPosConst.Justification justification = EscPosConst.Justification.valueOf(agentConfig.get(PROP_JUSTIFICATION));
            String encodingCyr = agentConfig.get(PROP_CHARSET_CYR);
            int charTableCyr = agentConfig.getInt(PROP_CHARACTER_TABLE_CYR);
            String encodingOther = agentConfig.get(PROP_CHARSET_OTHER);
            int charTableOther = agentConfig.getInt(PROP_CHARACTER_TABLE_OTHER);
            int lineSpacing = agentConfig.getInt(PROP_LINE_SPACING);
            // The writer wraps the same buffer, so text written through it lands in out in order
            // with the direct protocol commands.
            ESCStringWriter stringWriter = new ESCStringWriter(
                    out, protocol, new ESCStringWriter.Cyrillic(charTableCyr, encodingCyr),
                    new ESCStringWriter.Other(charTableOther, encodingOther));
            PrintingMethod qrCodeMethod = PrintingMethod.valueOf(agentConfig.get(PROP_QR_CODE_METHOD));
            PrintModeStyle.FontName fontName = PrintModeStyle.FontName.valueOf(agentConfig.get(PROP_FONT));
            int qrCodeNativeSize = agentConfig.getInt(PROP_QR_CODE_NATIVE_SIZE);
            boolean emphasized = false;
            protocol.configure(out);
            // The configured spacing applies to every journal line until setDefaultLineSpacing
            // restores the default near the end.
            protocol.setLineSpacing(lineSpacing, out);
            if (logo != null) {
                protocol.printImage(logo, justification, out);
                protocol.feed(1, out);
            }
            // A Top identification prints its barcode before the logo-free journal text, right
            // after the logo.
            if (
                    identification != null
                            && identification.getPosition() == InvoiceRequestAgent.JournalOptions.Identification.Position.Top) {
                writeBarcodeNative(stringWriter, justification, identification);
            }
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                // Emphasis is decided anew for each line, so it never carries over to the next
                // line, and the marker is cleared before the QR check.
                if (JournalUtil.isEmphasizedLine(line)) {
                    line = JournalUtil.clearLine(line);
                    emphasized = true;
                } else {
                    emphasized = false;
                }
                // The marker line's text is not printed; only the QR code is.
                if (JournalUtil.isQrCodeLine(line)) {
                    writeQrCodeNative(verificationUrl, qrCodeMethod, justification, qrCodeNativeSize, out);
                } else {
                    protocol.printLn(line, fontName, justification, emphasized, stringWriter);
                    protocol.feed(1, out);
                }
            }
            // A null position is treated like Bottom.
            if (
                    identification != null && (
                            identification.getPosition() == InvoiceRequestAgent.JournalOptions.Identification.Position.Bottom
                                    || identification.getPosition() == null)) {
                writeBarcodeNative(stringWriter, justification, identification);
            }
            protocol.setDefaultLineSpacing(out);
            protocol.feed(5, out);
            if (protocol.getCapabilities().isCutterSupport()) {
                protocol.cut(EscPos.CutMode.FULL, out);
            }
            openDrawer(out);
            byte[] bytes = out.toByteArray();
            outputStream.write(bytes, 0, bytes.length);
            LOGGER.debug("Printing successful");
        } catch (IOException e) {
            LOGGER.error("Failed to print receipt", e);
            eventPublisher.publishEvent(Notification.error(
                    agentConfig.getMessage("agent.label"),
                    "agent.error.printing-failed",
                    this));
        } catch (Exception e) {
            LOGGER.error("Failed to print receipt", e);
            eventPublisher.publishEvent(Notification.error(
                    agentConfig.getMessage("agent.label"),
                    "agent.error.printing-failed",
                    this));
        }
    }

    /**
     * Decodes the Base64 QR image from the invoice and resizes it to the configured size. Any
     * decode or resize failure only logs a warning and leaves the image null. The verification URL
     * is passed separately because native QR printing encodes the URL itself.
     */
    private void printReceiptNative(
            InvoiceResponse invoice,
            InvoiceRequestAgent.JournalOptions.Identification identification,
            BufferedImage logo) {
        LOGGER.debug("Printing receipt native method [ {} ]", invoice.getInvoiceNumber());
        BufferedImage qrCodeImage = null;
        if (invoice.getVerificationQRCode() != null
                && invoice.getVerificationQRCode().getValue() != null) {
            try {
                int qrCodeImageSize = agentConfig.getInt(PROP_QR_CODE_IMAGE_SIZE);
                qrCodeImage = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(invoice.getVerificationQRCode().getValue())));
                qrCodeImage = Scalr.resize(qrCodeImage, Scalr.Method.SPEED, qrCodeImageSize);
            } catch (Exception e) {
                LOGGER.warn("Couldn't read QR code from InvoiceResponse", e);
            }
        }
        printReceiptNative(invoice.getJournal(), qrCodeImage, invoice.getVerificationUrl(), identification, logo);
    }

    /**
     * A null URL returns before any feed, so nothing is printed for the marker line. Order of
     * choice: a native QR when Native is configured and supported, otherwise an image when images
     * are supported, otherwise only a warning. For example, Native on a protocol with images but
     * no QR support prints an image.
     */
    private void writeQrCodeNative(
            String verificationUrl,
            PrintingMethod qrCodeMethod,
            EscPosConst.Justification justification,
            int moduleSize,
            ByteArrayOutputStream out) {

        if (verificationUrl == null) {
            return;
        }
        protocol.feed(1, out);
        if (qrCodeMethod == PrintingMethod.Native && protocol.getCapabilities().isQrCodeSupport()) {
            protocol.printQrCode(verificationUrl, moduleSize, justification, out);
        } else if (protocol.getCapabilities().isImageSupport()) {
            if (qrCodeMethod == PrintingMethod.Native && !protocol.getCapabilities().isQrCodeSupport()) {
                LOGGER.warn("Protocol doesn't support QR code. Trying with image.");
            }
            QRCodeGenerator generator = new QRCodeGenerator(0, moduleSize);
            try {
                protocol.printImage(generator.createImage(verificationUrl), justification, out);
            } catch (WriterException e) {
                LOGGER.warn("Failed to generate QR code image", e);
            }
        } else {
            LOGGER.warn("Failed to print QR code. No protocol support.");
        }
        protocol.feed(1, out);
    }

    /**
     * Does nothing without barcode support or with a null or empty identifier. Any exception,
     * including one from a missing format, is logged and the receipt continues without the
     * barcode.
     */
    private void writeBarcodeNative(
            ESCStringWriter writer,
            EscPosConst.Justification justification,
            InvoiceRequestAgent.JournalOptions.Identification identification) {
        if (!protocol.getCapabilities().isBarCodeSupport()) {
            return;
        }
        if (identification.getIdentifier() == null || identification.getIdentifier().length() == 0) {
            return;
        }
        try {
            // The cast holds because the writer was built around the ByteArrayOutputStream in
            // printReceiptNative.
            ByteArrayOutputStream out = (ByteArrayOutputStream) writer.getOutputStream();
            protocol.feed(2, out);
            protocol.printBarcode(identification.getIdentifier(), identification.getFormat().system(), justification, out);
            protocol.feed(1, out);
            // The identifier is also printed as plain text under the barcode, in the default font
            // without emphasis.
            protocol.printLn(identification.getIdentifier(), PrintModeStyle.FontName.Font_A_Default, justification, false, writer);
            protocol.feed(2, out);
        } catch (Exception e) {
            LOGGER.warn("Failed to write barcode", e);
        }
    }

    /**
     * Called once per job; the callers' try-with-resources closes the returned stream.
     */
    protected abstract OutputStream provideOutputStream() throws IOException;

    /**
     * Appends the drawer pulse to the buffer, or nothing without drawer capability. A bad pin name
     * or non-numeric pulse time is logged and skipped, so the rest of the job is still sent.
     */
    private void openDrawer(ByteArrayOutputStream out) {
        if (!protocol.getCapabilities().isDrawerSupport()) {
            return;
        }
        try {
            EscPos.PinConnector pinConnector = EscPos.PinConnector.valueOf(agentConfig.get(PROP_PULSE_PIN_CONNECTOR));
            int t1 = agentConfig.getInt(PROP_PULSE_T1);
            int t2 = agentConfig.getInt(PROP_PULSE_T2);
            protocol.pulsePin(pinConnector, t1, t2, out);
        } catch (Exception e) {
            LOGGER.warn("Failed to open drawer", e);
        }
    }

    /**
     * Standalone drawer open; when the protocol has no drawer support the buffer stays empty and
     * zero bytes are written. Only IOException is caught here.
     */
    @Override
    public void openDrawer() {
        selectProtocol();
        try (EscPos escpos = new EscPos(provideOutputStream())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            openDrawer(out);
            byte[] bytes = out.toByteArray();
            escpos.write(bytes, 0, bytes.length);
        } catch (IOException e) {
            LOGGER.warn("Failed to open drawer", e);
        }
    }

    public enum ImageMethod {
        Single, Multipart
    }

    public enum PrintingMethod {
        Image, Native
    }

}
