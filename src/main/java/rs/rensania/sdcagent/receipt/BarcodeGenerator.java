/*
 * Renders a one-dimensional barcode with its text centered below it, using the ZXing writer and
 * format held by a BarcodeSystemFormat.
 */
package rs.rensania.sdcagent.receipt;

import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class BarcodeGenerator {

	private static final int LINE_SPACING = 5;
	private BarcodeSystemFormat systemFormat;
	
	private BarcodeGenerator(BarcodeSystemFormat format) { this.systemFormat = format; }
	
	public BufferedImage generate(String value, int width, int height, FontMetrics fm) throws Exception {
		
		BitMatrix bitMatrix = systemFormat.writer().encode(value, systemFormat.format(), width, height);
		BufferedImage barcode = MatrixToImageWriter.toBufferedImage(bitMatrix);
		// The canvas is as wide as the rendered barcode and taller by one text line plus the gap.
		// For example, 80 px of bars plus a 15 px font height plus 5 gives 100 px. Undrawn pixels
		// stay transparent.
		BufferedImage image = new BufferedImage(barcode.getWidth(), barcode.getHeight() + fm.getHeight() + LINE_SPACING, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setColor(Color.BLACK);
		g2d.setFont(fm.getFont());
		g2d.drawImage(barcode, null, 0, 0);
		
		int stringWidth = fm.stringWidth(value);

		// Text as wide as the bars or wider is omitted. For example, 120 px of text on 200 px of
		// bars starts at x = 40.
		if (stringWidth < barcode.getWidth()) {
			
			g2d.drawString(value, (barcode.getWidth() - stringWidth) / 2, barcode.getHeight() + fm.getAscent() + LINE_SPACING);
		}
		
		g2d.dispose();
		
		return image;
	}

	public static BarcodeGenerator create(BarcodeSystemFormat format) {		
		
		// A null format falls back to CODE93.
		if (format != null) return new BarcodeGenerator(format);		
		return new BarcodeGenerator(BarcodeSystemFormat.CODE93);
	}
}
