/*
 * Encodes a QR code as a Datecs-specific byte sequence: a justification command, two further
 * commands built from the module size, error correction level and data length, and then the data
 * bytes themselves. Settings are kept in fields that the fluent setters change before getBytes is
 * called, and each getBytes call returns a new array rather than writing to any stream.
 */
package rs.rensania.sdcagent.printer.impl.escpos.impl;

import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.barcode.BarCodeWrapperInterface;

import java.io.ByteArrayOutputStream;

public class QrCodeDatecs implements EscPosConst, BarCodeWrapperInterface {
    public enum QRErrorCorrectionLevel {
        QR_ECLEVEL_L_Default(1),
        QR_ECLEVEL_M(2),
        QR_ECLEVEL_Q(3),
        QR_ECLEVEL_H(4);

        public int value;

        private QRErrorCorrectionLevel(int value) {
            this.value = value;
        }
    }

    protected Justification justification;
    protected int size;
    protected QRErrorCorrectionLevel errorCorrectionLevel;

    /**
     * Defaults are left justification, module size 3 and error correction level L.
     */
    public QrCodeDatecs() {
        this.justification = Justification.Left_Default;
        this.size = 3;
        this.errorCorrectionLevel = QRErrorCorrectionLevel.QR_ECLEVEL_L_Default;
    }

    @Override
    public QrCodeDatecs setJustification(Justification justification) {
        this.justification = justification;
        return this;
    }

    public QrCodeDatecs setSize(int size) throws IllegalArgumentException {
        // Accepts sizes 1 to 24 inclusive; anything outside that range throws and leaves the
        // current size unchanged.
        if (size >= 1 && size <= 24) {
            this.size = size;
            return this;
        } else {
            throw new IllegalArgumentException("size must be between 1 and 16");
        }
    }

    public QrCodeDatecs setErrorCorrectionLevel(QRErrorCorrectionLevel errorCorrectionLevel) {
        this.errorCorrectionLevel = errorCorrectionLevel;
        return this;
    }

    public byte[] getBytes(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.out.println("LEn:" + data.length());
        // Encodes with the platform default charset, so the length bytes carry the byte count, not
        // the character count.
        final byte[] byteData = data.getBytes();
        out.write(0x1b);
        out.write(0x61);
        // Justification is set ahead of the QR commands so the symbol is aligned as requested.
        out.write(justification.value);
        // Length is sent low byte first: 300 data bytes give nL = 44 and nH = 1, since 256 + 44 =
        // 300.
        final int nL = (byteData.length & 0xff);
        final int nH = ((byteData.length >> 8) & 0xff);
        out.write(0x1d);
        out.write(0x53);
        out.write(0x0);
        out.write(0x1d);
        out.write(0x51);
        out.write(0x06);
        out.write(size);
        out.write(errorCorrectionLevel.value);
        out.write(nL);
        out.write(nH);
        out.write(byteData, 0, byteData.length);
        return out.toByteArray();
    }
}
