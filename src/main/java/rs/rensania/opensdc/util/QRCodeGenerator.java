/*
 * Encodes text as a QR code with low error correction and draws each module as a scale by scale
 * pixel block with no margin. When size is positive it then resizes the image to that width.
 * createImage returns the image and createQRCodeImage writes it as GIF bytes. generateQRCode
 * encodes those bytes as Base64.
 */
package rs.rensania.opensdc.util;

import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

public class QRCodeGenerator {

    // target width in pixels; 0 or less keeps the unscaled image
    private final int size;

    // 1 = 1 pixel per dot matrix bit, 8 means 8 pixels per dot matrix bit
    private int scale;

    public QRCodeGenerator(int size, int scale) {
        this.size = size;
        this.scale = scale;
    }

    public String generateQRCode(String text) throws WriterException, IOException {
        return Base64.getEncoder().encodeToString(createQRCodeImage(text));
    }

    public byte[] createQRCodeImage(String text) throws WriterException, IOException {
        BufferedImage qrCodeImageScaled = createImage(text);

        // convert the image to a byte array
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(qrCodeImageScaled, "GIF", out);
        byte[] bytes = out.toByteArray();
        out.close();

        return bytes;
    }

    public BufferedImage createImage(String text) throws WriterException {
        // Level L restores about 7 percent of damaged codewords, the lowest level, which keeps the
        // module count smallest for a given text.
        QRCode qrCode = Encoder.encode(text, ErrorCorrectionLevel.L);
        BitMatrix bitMatrix = renderResult(qrCode, scale);
        BufferedImage qrCodeImage = MatrixToImageWriter.toBufferedImage(bitMatrix);

        BufferedImage qrCodeImageScaled = null;
        if (size > 0) {
            // Scalr fits the image within size by size while keeping its aspect ratio; a QR image
            // is square, so the result is size pixels on each side.
            qrCodeImageScaled = Scalr.resize(qrCodeImage, Scalr.Method.SPEED, size);
        } else {
            qrCodeImageScaled = qrCodeImage;
        }
        return qrCodeImageScaled;
    }

    /**
     * The output is exactly the matrix size times moduleScale, so both paddings are 0 and no quiet
     * zone is added; a 21 by 21 matrix at scale 4 gives 84 by 84 pixels.
     */
    private static BitMatrix renderResult(QRCode code, int moduleScale) {
        ByteMatrix input = code.getMatrix();
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        int outputWidth = inputWidth*moduleScale;
        int outputHeight = inputHeight*moduleScale;
        int leftPadding = (outputWidth - (inputWidth * moduleScale)) / 2;
        int topPadding = (outputHeight - (inputHeight * moduleScale)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += moduleScale) {
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += moduleScale) {
                // Each dark module fills a square block; module (2, 3) at scale 4 sets pixels x 8
                // to 11 and y 12 to 15.
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, moduleScale, moduleScale);
                }
            }
        }
        return output;
    }
}
