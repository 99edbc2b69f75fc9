/*
 * Turns high-level print requests into ESC/POS byte sequences for an Epson TM-class printer and
 * serves as the base that printer-specific subclasses override. Most methods append their command
 * to a caller-supplied byte stream, while text printing goes through the caller's string writer so
 * the style bytes land in its stream just ahead of the encoded text. Text styles come from two
 * shared style objects, and barcodes, QR codes and images are encoded by the escpos-coffee library
 * classes before being copied into the stream. No method sends data to a device; the order of
 * calls decides the order of commands.
 */
package rs.rensania.sdcagent.printer.impl.escpos.impl;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.PrintModeStyle;
import com.github.anastaciocintra.escpos.barcode.BarCode;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import rs.rensania.sdcagent.printer.impl.escpos.ESCStringWriter;
import rs.rensania.sdcagent.printer.impl.escpos.EscPosCapabilities;
import rs.rensania.sdcagent.printer.impl.escpos.EscPosProtocol;

/**
 * Represents the Epson TM-T20III ESC/POS protocol implementation.
 * The impl includes methods to configure and send print and barcode commands,
 * text formatting, QR codes and image printing.
 */
public class EscPosEpsonTMT20III implements EscPosProtocol {
    /**
     * Shared by every printLn call; the emphasized variant prints bold at double height, the
     * regular one in plain weight.
     */
    private final static PrintModeStyle STYLE_REGULAR = new PrintModeStyle().setBold(false);
    private final static PrintModeStyle STYLE_EMPHASIZED = new PrintModeStyle()
            .setFontSize(false, true)
            .setBold(true);

    @Override
    public String getName() {
        return "Epson TM";
    }

    @Override
    public EscPosCapabilities getCapabilities() {
        // Every capability is left at the builder's default.
        return EscPosCapabilities
                .builder()
                .build();
    }

    @Override
    public void feed(int nLines, ByteArrayOutputStream out) {
        // Writes one LF byte per requested line; zero or a negative count writes nothing.
        int i = 0;

        while(i < nLines) {
            out.write(0xA);
            ++i;
        }


    }

    @Override
    public void cut(EscPos.CutMode mode, ByteArrayOutputStream out) {
        out.write(0x1D);
        out.write(0x56);
        // GS V followed by the mode's byte, so the mode value alone decides which cut the printer
        // makes.
        out.write(mode.value);
    }

    @Override
    public void setLineSpacing(int lineSpacing, ByteArrayOutputStream out) {
        out.write(0x1B);
        out.write(0x33);
        // ESC 3 n sets spacing to n dots; only the low 8 bits of lineSpacing are sent, so values
        // above 255 wrap around.
        out.write(lineSpacing);
    }

    @Override
    public void setDefaultLineSpacing(ByteArrayOutputStream out) {
        out.write(0x1B);
        // ESC 2 returns line spacing to the printer's own default.
        out.write(0x32);
    }

    @Override
    public void setCodePage(int codePage, ByteArrayOutputStream out) {
        out.write(0x1B);
        // ESC t selects a character table by number; the caller must pass a number the printer
        // supports.
        out.write(0x74);
        out.write(codePage);
    }


    @Override
    public void printLn(String line, PrintModeStyle.FontName fontName, EscPosConst.Justification justification, boolean emphasized, ESCStringWriter writer) throws IOException {
        // A null justification falls back to left and a null font to Font A.
        PrintModeStyle style = (emphasized ? STYLE_EMPHASIZED : STYLE_REGULAR)
                .setJustification(justification != null ? justification : EscPosConst.Justification.Left_Default)
                .setFontName(fontName != null ? fontName : PrintModeStyle.FontName.Font_A_Default);
        // Style bytes are written straight to the writer's underlying stream first, so they take
        // effect before writer.write encodes and appends the text.
        byte[] bytes = style.getConfigBytes();
        writer.getOutputStream().write(bytes, 0, bytes.length);
        writer.write(line);
    }

    @Override
    public void printQrCode(String data, int moduleSize, EscPosConst.Justification justification, ByteArrayOutputStream out) {
        // Error correction is fixed at level L, the lowest, which leaves the most room for data;
        // moduleSize is passed to the library as the module dot size.
        byte[] bytes = new QRCode()
                .setErrorCorrectionLevel(QRCode.QRErrorCorrectionLevel.QR_ECLEVEL_L)
                .setSize(moduleSize)
                .setJustification(justification)
                .getBytes(data);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    public void printBarcode(String data, BarCode.BarCodeSystem system, EscPosConst.Justification justification, ByteArrayOutputStream out) {
        BarCode barcode = new BarCode();
        barcode.setSystem(system);
        barcode.setJustification(justification);
        // Every barcode uses module width 2 and a height of 80 dots.
        barcode.setBarCodeSize(2, 80);

        byte[] bytes = null;

        // For CODE128 the data is prefixed with {A so the printer starts in code set A; other
        // systems pass the data unchanged.
        if (system == BarCode.BarCodeSystem.CODE128) {
            bytes = barcode.getBytes("{A" + data);
        } else {
            bytes = barcode.getBytes(data);
        }

        out.write(bytes, 0, bytes.length);
    }

    @Override
    public void printImage(BufferedImage image, EscPosConst.Justification justification, ByteArrayOutputStream out) {
        // Raster mode at normal scale; the image is thresholded at 127 into black and white before
        // encoding.
        RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
        imageWrapper.setRasterBitImageMode(RasterBitImageWrapper.RasterBitImageMode.Normal_Default);
        imageWrapper.setJustification(justification);
        byte[] bytes = imageWrapper.getBytes(new EscPosImage(new CoffeeImageImpl(image), new BitonalThreshold(127)));
        out.write(bytes, 0, bytes.length);
    }

    @Override
    public void pulsePin(EscPos.PinConnector pinConnector, int t1, int t2, ByteArrayOutputStream out) throws IllegalArgumentException {
        // Both times must fit in one byte, 0 to 255, because out.write keeps only the low 8 bits.
        // t1 is checked first, so when both are out of range the t1 exception is the one thrown.
        if (t1 >= 0 && t1 <= 255) {
            if (t2 >= 0 && t2 <= 255) {
                // ESC p m t1 t2: the pin selector, then the on time and the off time.
                out.write(0x1B);
                out.write(0x70);
                out.write(pinConnector.value);
                out.write(t1);
                out.write(t2);
            } else {
                throw new IllegalArgumentException("t2 must be between 1 and 255");
            }
        } else {
            throw new IllegalArgumentException("t1 must be between 1 and 255");
        }
    }
}
