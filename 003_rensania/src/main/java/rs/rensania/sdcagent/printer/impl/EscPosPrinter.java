/*
 * Turns fiscal receipt journal text into ESC/POS bytes and sends them to an output stream that a
 * subclass supplies for each print. Each public print call reads the printing method from
 * AgentConfig. Image renders the whole journal, plus an optional QR image, into one bitmap and
 * sends it as a raster image. Native writes each journal line as styled text in a configured
 * charset and embeds the QR code either as an ESC/POS QR command or as a raster image. Both paths
 * then feed, cut and optionally pulse a pin, and they log and publish an error notification
 * instead of throwing when writing fails. The static generator, styles, QR and image-wrapper
 * objects are shared by every instance and changed during each call.
 */
package rs.rensania.sdcagent.printer.impl;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

import rs.rensania.opensdc.event.Notification;
import rs.rensania.opensdc.model.invoice.InvoiceResponse;
import rs.rensania.opensdc.model.report.Report;
import rs.rensania.opensdc.util.JournalUtil;
import rs.rensania.opensdc.util.QRCodeGenerator;
import rs.rensania.sdcagent.AgentConfig;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;
import rs.rensania.sdcagent.printer.ReceiptPrinter;
import rs.rensania.sdcagent.receipt.ReceiptImageGenerator;

public abstract class EscPosPrinter implements ReceiptPrinter {

    private static final Logger LOGGER = LoggerFactory.getLogger(EscPosPrinter.class);

    private static final ReceiptImageGenerator RECEIPT_GENERATOR = new ReceiptImageGenerator();

    /**
     * Base style for ordinary journal lines; its font, line spacing and justification are
     * overwritten from configuration before every line in native printing, so the 40 here is only
     * an initial value.
     */
    private static final Style STYLE_REGULAR = new Style()
            .setFontSize(Style.FontSize._1, Style.FontSize._1)
            .setLineSpacing(40);

    private static final Style STYLE_EMPHASIZED = new Style()

            // STYLE_EMPHASIZED uses DOUBLE_HEIGHT and is set to BOLD
            .setFontSize(Style.FontSize._1, Style.FontSize._2)
            .setBold(true)
            .setLineSpacing(40);

    /**
     * Low error correction keeps the native QR small; size and justification are set on this
     * shared instance each time a QR is written.
     */
    private static final QRCode QR_CODE = new QRCode()
            .setErrorCorrectionLevel(QRCode.QRErrorCorrectionLevel.QR_ECLEVEL_L);

    /**
     * One raster wrapper shared by receipt and QR images; its justification is reset before each
     * use, so the last caller's value otherwise stays in place.
     */
    private static final RasterBitImageWrapper IMAGE_WRAPPER = new RasterBitImageWrapper();

    /**
     * Reduces receipt and QR bitmaps to black and white with a fixed threshold before they are
     * sent as raster data.
     */
    private static final BitonalThreshold ALGORITHM = new BitonalThreshold(127);

    /**
     * Used only on the image path, when the invoice carries no Base64 QR image to decode.
     */
    private static final QRCodeGenerator QR_CODE_GENERATOR = new QRCodeGenerator(0, 3);

    /**
     * Keys are read from AgentConfig on every print, so a changed setting takes effect on the next
     * receipt; defaults are given at each read site.
     */
    public static final String PROP_PRINTING_METHOD = "printer.printing-method";
    public static final String PROP_JUSTIFICATION = "printer.justification";
    public static final String PROP_FONT = "printer.font";
    public static final String PROP_FONT_SIZE = "printer.font-size";
    public static final String PROP_PULSE_PIN_CONNECTOR = "printer.pulse.pin-connector";
    public static final String PROP_PULSE_T1 = "printer.pulse.t1";
    public static final String PROP_PULSE_T2 = "printer.pulse.t2";
    public static final String PROP_LINE_SPACING = "printer.line-spacing";
    public static final String PROP_CHARACTER_TABLE = "printer.character-table";
    public static final String PROP_CHARSET = "printer.charset";
    public static final String PROP_QR_CODE_METHOD = "printing.qr-code-method";
    public static final String PROP_QR_CODE_IMAGE_SIZE = "printing.qr-code-image-size";
    public static final String PROP_QR_CODE_NATIVE_SIZE = "printing.qr-code-native-size";

    private final AgentConfig agentConfig;

    private ApplicationEventPublisher eventPublisher;

    /**
     * Every construction sets the raster mode on the static wrapper, which all instances share.
     */
    public EscPosPrinter(AgentConfig agentConfig, ApplicationEventPublisher eventPublisher) {
        this.agentConfig = agentConfig;
        this.eventPublisher = eventPublisher;
        IMAGE_WRAPPER.setRasterBitImageMode(RasterBitImageWrapper.RasterBitImageMode.Normal_Default);
    }

    /**
     * Any stored method other than exactly "Image" goes to native printing; a missing key defaults
     * to Image. For example, "Native" prints natively and an unset key prints as an image.
     */
    @Override
    public void printReceipt(InvoiceRequestAgent requestAgent, InvoiceResponse invoice) {
        if (agentConfig.get(PROP_PRINTING_METHOD, PrintingMethod.Image.name())
                .equals(PrintingMethod.Image.name())) {
            printReceiptAsImage(invoice);
        } else {
            printReceiptNative(invoice);
        }
    }

    /**
     * Reports carry no QR image or verification URL, so only their journal text is printed.
     */
    @Override
    public void printReceipt(Report report) {
        printReceipt(report.journal());
    }

    /**
     * No QR image or URL is passed, so on the native path writeQrCode returns without output at
     * markers and at the last line.
     */
    @Override
    public void printReceipt(String journal) {
        if (agentConfig.get(PROP_PRINTING_METHOD, PrintingMethod.Image.name())
                .equals(PrintingMethod.Image.name())) {
            printReceiptAsImage(journal, null);
        } else {
            printReceiptNative(journal, null, null);
        }
    }

    /**
     * The font size (default 20) is set on the shared generator right before drawing, so the
     * bitmap uses the current configuration. Parsing and drawing happen outside the try, so their
     * exceptions reach the caller.
     */
    private void printReceiptAsImage(String journal, BufferedImage qrCode) {
        int fontSize = Integer.parseInt(agentConfig.get(PROP_FONT_SIZE, "20"));
        RECEIPT_GENERATOR.setFontSize(fontSize);
        BufferedImage image = RECEIPT_GENERATOR.drawReceipt(journal, qrCode);
        // A new stream is taken from the subclass for each print and closed when the
        // try-with-resources block ends.
        try (OutputStream printerOutputStream = provideOutputStream()) {
            EscPos escpos = new EscPos(printerOutputStream);
            EscPosImage escposImage = new EscPosImage(new CoffeeImageImpl(image), ALGORITHM);
            // An unknown justification name makes valueOf throw IllegalArgumentException, which
            // the generic catch handles, and nothing is printed.
            IMAGE_WRAPPER.setJustification(EscPosConst.Justification.valueOf(agentConfig
                    .get(PROP_JUSTIFICATION, EscPosConst.Justification.Left_Default.name())));
            escpos.write(IMAGE_WRAPPER, escposImage);
            escpos.feed(5);
            escpos.cut(EscPos.CutMode.FULL);
            // The drawer pulse is sent only when a pin connector is configured; t1 and t2 default
            // to 50 and 75.
            if (agentConfig.get(PROP_PULSE_PIN_CONNECTOR) != null) {
                EscPos.PinConnector pinConnector = EscPos.PinConnector.valueOf(
                        agentConfig.get(PROP_PULSE_PIN_CONNECTOR, EscPos.PinConnector.Pin_2.name()));
                int t1 = Integer.parseInt(agentConfig.get(PROP_PULSE_T1, "50"));
                int t2 = Integer.parseInt(agentConfig.get(PROP_PULSE_T2, "75"));
                escpos.pulsePin(pinConnector, t1, t2);
            }
            escpos.close();
            LOGGER.debug("Printing successful");
        } catch (IOException e) {
            LOGGER.error("Failed to print receipt image", e);
            eventPublisher.publishEvent(Notification.error(agentConfig.getMessage("agent.label"),
                    "agent.error.printing-failed", this));
        } catch (Exception e) {
            LOGGER.error("Failed to print receipt", e);
            eventPublisher.publishEvent(Notification.error(agentConfig.getMessage("agent.label"),
                    "agent.error.printing-failed", this));
        }
    }

    /**
     * A failure to read or generate the QR image is logged and the receipt still prints, with
     * whatever image was obtained or none.
     */
    private void printReceiptAsImage(InvoiceResponse invoice) {
        LOGGER.debug("Printing receipt as image [ {} ]", invoice.getInvoiceNumber());
        BufferedImage qrCode = null;

        try {
            // When the invoice carries a QR value, it is treated as a Base64-encoded image and
            // decoded; ImageIO.read returns null for data it cannot read.
            if (invoice.getVerificationQRCode() != null
                    && invoice.getVerificationQRCode().getValue() != null) {
                qrCode = ImageIO.read(new ByteArrayInputStream(
                        Base64.getDecoder().decode(invoice.getVerificationQRCode().getValue())));
            } else {
                qrCode =
                        QR_CODE_GENERATOR.createImage(invoice.getVerificationQRCode().getValue());
            }
        } catch (Exception e) {
            LOGGER.error("Couldn't read or generate QR code from InvoiceResponse", e);
        }
        printReceiptAsImage(invoice.getJournal(), qrCode);
    }

    /**
     * All lines and QR bytes are built in an in-memory buffer first, then the character table is
     * set and the buffer is written in one call.
     */
    private void printReceiptNative(String journal, BufferedImage qrCodeImage,
            String verificationUrl) {
        try (OutputStream printerStream = provideOutputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Accepts CRLF or LF endings; String.split drops trailing empty strings, so blank
            // lines at the end of the journal are not printed.
            String[] lines = journal.split("\r\n|\n");
            EscPosConst.Justification justification = EscPosConst.Justification
                    .valueOf(agentConfig.get(PROP_JUSTIFICATION,
                            EscPosConst.Justification.Left_Default.name()));
            // The text is encoded with this charset (default cp855), and the printer is told to
            // read it with the character table (default 36), so the two settings must match.
            String encoding = agentConfig.get(PROP_CHARSET, "cp855");
            int charTable = Integer.parseInt(agentConfig.get(PROP_CHARACTER_TABLE, "36"));
            int lineSpacing = Integer.parseInt(agentConfig.get(PROP_LINE_SPACING, "40"));
            // The QR method is separate from the receipt printing method; an unknown name throws
            // and aborts the print through the generic catch.
            PrintingMethod qrCodeMethod = PrintingMethod.valueOf(
                    agentConfig.get(PROP_QR_CODE_METHOD, PrintingMethod.Image.name()));
            Style.FontName fontName = Style.FontName
                    .valueOf(agentConfig.get(PROP_FONT, Style.FontName.Font_B.name()));
            int qrCodeNativeSize = Integer.parseInt(agentConfig.get(PROP_QR_CODE_NATIVE_SIZE, "3"));

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                Style style = null;
                // The emphasis marker is tested and stripped before the QR marker check, so the QR
                // check sees the cleared line.
                if (JournalUtil.isEmphasizedLine(line)) {
                    line = JournalUtil.clearLine(line);
                    style = STYLE_EMPHASIZED;
                } else {
                    style = STYLE_REGULAR;
                }

                // A marker line is replaced by the QR code and produces no text of its own.
                if (JournalUtil.isQrCodeLine(line)) {
                    writeQrCode(out, qrCodeMethod, justification, verificationUrl, qrCodeNativeSize,
                            qrCodeImage);
                } else {
                    // Print QR code before the last line of journal
                    // if there are no explicit {{qr-code}} markers
                    if (i == lines.length - 1 && !journal.contains("{{qr-code}}")) {
                        writeQrCode(out, qrCodeMethod, justification, verificationUrl,
                                qrCodeNativeSize, qrCodeImage);
                    }

                    // Mutates the shared static style, so every line gets the configured font,
                    // spacing and justification; emphasized lines differ only by bold and double
                    // height.
                    style.setFontName(fontName).setLineSpacing(lineSpacing)
                            .setJustification(justification);

                    // Style configuration bytes precede every line, so each line's look does not
                    // depend on the line before it.
                    out.write(style.getConfigBytes());

                    // An unsupported charset name throws UnsupportedEncodingException, an
                    // IOException, and the whole receipt fails.
                    out.write(line.getBytes(encoding));
                    out.write(10);
                }
            }

            EscPos escpos = new EscPos(printerStream);
            // The character table must be sent before the buffered text so the encoded bytes are
            // interpreted correctly.
            escpos.setPrinterCharacterTable(charTable);

            byte[] bytesToWrite = out.toByteArray();
            escpos.write(bytesToWrite, 0, bytesToWrite.length);
            escpos.feed(5);
            escpos.cut(EscPos.CutMode.FULL);
            if (agentConfig.get(PROP_PULSE_PIN_CONNECTOR) != null) {
                EscPos.PinConnector pinConnector = EscPos.PinConnector.valueOf(
                        agentConfig.get(PROP_PULSE_PIN_CONNECTOR, EscPos.PinConnector.Pin_2.name()));
                int t1 = Integer.parseInt(agentConfig.get(PROP_PULSE_T1, "50"));
                int t2 = Integer.parseInt(agentConfig.get(PROP_PULSE_T2, "75"));
                escpos.pulsePin(pinConnector, t1, t2);
            }
            escpos.close();
            LOGGER.debug("Printing successful");
        } catch (IOException e) {
            LOGGER.error("Failed to print receipt", e);
            eventPublisher.publishEvent(Notification.error(agentConfig.getMessage("agent.label"),
                    "agent.error.printing-failed", this));
        } catch (Exception e) {
            LOGGER.error("Failed to print receipt", e);
            eventPublisher.publishEvent(Notification.error(agentConfig.getMessage("agent.label"),
                    "agent.error.printing-failed", this));
        }
    }

    /**
     * The Base64 QR image is decoded and scaled to the configured size (default 300) with Scalr,
     * which keeps the aspect ratio. If scaling fails after decoding, the unscaled image is kept.
     * The verification URL is passed on for the native QR method.
     */
    private void printReceiptNative(InvoiceResponse invoice) {
        LOGGER.debug("Printing receipt native method [ {} ]", invoice.getInvoiceNumber());

        BufferedImage qrCodeImage = null;
        try {
            int qrCodeImageSize = Integer.parseInt(agentConfig.get(PROP_QR_CODE_IMAGE_SIZE, "300"));
            qrCodeImage = ImageIO.read(new ByteArrayInputStream(
                    Base64.getDecoder().decode(invoice.getVerificationQRCode().getValue())));
            // Scale the QR code image to the configured size
            qrCodeImage = Scalr.resize(qrCodeImage, Scalr.Method.SPEED, qrCodeImageSize);
        } catch (Exception e) {
            LOGGER.error("Couldn't read QR code from InvoiceResponse", e);
        }
        printReceiptNative(invoice.getJournal(), qrCodeImage, invoice.getVerificationUrl());
    }

    /**
     * Each QR is surrounded by line feeds. It returns early when no image exists and native QR is
     * not both selected and backed by a URL; for example, the Image method with a null image
     * writes nothing.
     */
    private void writeQrCode(ByteArrayOutputStream out, PrintingMethod qrCodeMethod,
            EscPosConst.Justification justification, String verificationUrl, int qrCodeNativeSize,
            BufferedImage qrCodeImage) {
        byte[] qrCode;
        if ((verificationUrl == null || qrCodeMethod != PrintingMethod.Native) && qrCodeImage == null) {
            return;
        }
        out.write(10);
        if (qrCodeMethod == PrintingMethod.Native) {
            qrCode = QR_CODE.setSize(qrCodeNativeSize).setJustification(justification)
                    .getBytes(verificationUrl);
            out.write(qrCode, 0, qrCode.length);
        } else {
            qrCode = IMAGE_WRAPPER.setJustification(justification)
                    .getBytes(new EscPosImage(new CoffeeImageImpl(qrCodeImage), ALGORITHM));
            out.write(qrCode, 0, qrCode.length);
        }
        out.write(10);
    }

    /**
     * Called once per print; the base class closes the returned stream when the print finishes.
     */
    protected abstract OutputStream provideOutputStream() throws IOException;

    /**
     * Used both for the receipt printing method and for the QR method; configuration stores and
     * compares the constant names.
     */
    public enum PrintingMethod {
        Image, Native;
    }

}
