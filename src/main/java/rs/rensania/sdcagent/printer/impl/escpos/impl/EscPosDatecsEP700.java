/*
 * Drives a Datecs printer through the Epson TM command set, replacing only the steps whose bytes
 * differ: setup, cutting, code page selection, QR output and image printing. Every method appends
 * raw command bytes to the caller's stream and sends nothing itself, so the caller decides the
 * order and when to flush. Images go through the nested wrapper as column bit-image slices instead
 * of the inherited raster form, and the capabilities report QR codes as unsupported.
 */
package rs.rensania.sdcagent.printer.impl.escpos.impl;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.ImageWrapperInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import rs.rensania.sdcagent.printer.impl.escpos.EscPosCapabilities;

public class EscPosDatecsEP700 extends EscPosEpsonTMT20III {

    @Override
    public String getName() {
        return "Datecs";
    }

    @Override
    public EscPosCapabilities getCapabilities() {
        // Only QR support is changed from the builder defaults; every other capability keeps
        // whatever the builder gives.
        return EscPosCapabilities
                .builder()
                .withQrCodeSupport(false)
                .build();
    }

    @Override
    public void configure(ByteArrayOutputStream out) {
        // Printer-specific initialization sequence (ESC Y 6)
        out.write(0x1B);
        out.write(0x59);
        out.write(0x06);
    }

    @Override
    public void cut(EscPos.CutMode mode, ByteArrayOutputStream out) {
        // Partial cut
        out.write(0x1D);
        // The bytes are fixed here: any mode value produces the same GS V 1 sequence.
        out.write(0x56);
        out.write(0x01);
    }

    @Override
    public void setCodePage(int codePage, ByteArrayOutputStream out) {
        out.write(0x1B);
        // Uses ESC u rather than the inherited ESC t; the code page number goes out as a single
        // byte, so only its low 8 bits reach the printer.
        out.write(0x75);
        out.write(codePage);
    }

    @Override
    public void printImage(BufferedImage image, EscPosConst.Justification justification, ByteArrayOutputStream out) {
        // A new wrapper per call means the justification set for one image does not carry over to
        // the next; it uses the default 24-dot double-density mode.
        DatecsImageWrapper imageWrapper = new DatecsImageWrapper();
        imageWrapper.setJustification(justification);
        // Pixels are reduced to black or white with a threshold of 127 before slicing, and the
        // whole command is built in memory and then copied into out in one write.
        byte[] bytes = imageWrapper.getBytes(new EscPosImage(new CoffeeImageImpl(image), new BitonalThreshold(127)));
        out.write(bytes, 0, bytes.length);
    }

    @Override
    public void printQrCode(String data, int moduleSize, EscPosConst.Justification justification, ByteArrayOutputStream out) {
        // Not implemented
    }

    /**
     * Prints images as bit-image slices (ESC *), one line per slice.
     */
    public static class DatecsImageWrapper implements ImageWrapperInterface {
        /**
         * Each constant pairs the ESC * mode byte m with the number of vertical dots one slice
         * covers; the 24-dot modes pack each column into three bytes, the 8-dot modes into one.
         */
        public enum BitImageMode {
            _8DotSingleDensity(0, 8),
            _8DotDoubleDensity(1, 8),
            _24DotSingleDensity(32, 24),
            _24DotDoubleDensity_Default(33, 24);

            public int value;
            public int bitsForVerticalData;

            BitImageMode(int value, int bitsPerSlice) {
                this.value = value;
                this.bitsForVerticalData = bitsPerSlice;
            }
        }

        protected EscPosConst.Justification justification = EscPosConst.Justification.Left_Default;
        protected BitImageMode mode = BitImageMode._24DotDoubleDensity_Default;

        @Override
        public DatecsImageWrapper setJustification(EscPosConst.Justification justification) {
            this.justification = justification;
            return this;
        }

        public DatecsImageWrapper setMode(BitImageMode mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Builds the whole command stream: one line-spacing command, then for each slice a
         * justification command, an ESC * header and the slice's column bytes, ending in a line
         * feed that advances the paper.
         */
        public byte[] getBytes(EscPosImage image) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Line spacing of 16 dots between slices
            bytes.write(0x1B);
            bytes.write(0x33);
            bytes.write(0x10);
            // Width in dots is split into low and high bytes; a 384-dot image gives nL = 128 and
            // nH = 1, since 1 × 256 + 128 = 384. Widths above 65535 lose their upper bits.
            int nL = image.getWidthOfImageInBits() & 0xff;
            int nH = (image.getWidthOfImageInBits() & 0xff00) >> 8;
            // Cuts the image into bands as tall as the mode's dot count, so the default mode
            // yields one row per 24 pixel lines.
            List<ByteArrayOutputStream> rasterRows = image.getRasterRows(mode.bitsForVerticalData);
            for (ByteArrayOutputStream row : rasterRows) {
                // Justification is sent before every slice, not just once at the start.
                bytes.write(0x1B);
                bytes.write(0x61);
                bytes.write(justification.value);
                bytes.write(0x1B);
                bytes.write(0x2A);
                bytes.write(mode.value);
                bytes.write(nL);
                bytes.write(nH);
                bytes.write(row.toByteArray(), 0, row.size());
                bytes.write(0x0A);
            }
            return bytes.toByteArray();
        }
    }
}
