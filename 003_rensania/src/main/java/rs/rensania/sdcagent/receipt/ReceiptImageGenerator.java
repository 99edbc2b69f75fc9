/*
 * Renders a text journal as black text on a transparent ARGB image and adds a scaled QR code. The
 * QR code goes at a line JournalUtil flags for it, or above the last line when the journal has no
 * "{{qr-code}}" text. drawReceipt first measures the widest cleaned line on a throwaway 1x1
 * context, sizes the QR code and canvas from that width, then draws on a new canvas of the
 * computed size. Both fonts are loaded once from a bundled TrueType resource and kept in fields.
 * Font size, line spacing and the QR limit stay set on the instance between calls.
 */
package rs.rensania.sdcagent.receipt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.rensania.opensdc.util.JournalUtil;
import rs.rensania.sdcagent.AgentConfig;

public class ReceiptImageGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptImageGenerator.class);
	/**
	 * Pixel cap on the QR code's target size, applied only while limitQrCode is true.
	 */
	private static final int MAX_QR_CODE_WIDTH = 350;

	private Font fontRegular, fontEmphasized;
	private float fontSize;
	private boolean limitQrCode = true;
	private int lineSpacing = 0;

	public ReceiptImageGenerator(int fontSize) {
		this.fontSize = fontSize;
	}

	public ReceiptImageGenerator() {
		this(20);
	}

	/**
	 * Loads the fonts first so there is something to derive from; on a first call loadFont builds
	 * them at the old size, then they are re-derived here. Re-deriving happens only when the
	 * integer size changes, e.g. 20 to 24, not on 20 to 20.
	 */
	public void setFontSize(int fontSize) {
		loadFont();
		if (fontSize != (int) this.fontSize) {
			fontRegular = fontRegular.deriveFont((float) fontSize);
			fontEmphasized = fontEmphasized.deriveFont((float) fontSize);
		}
		this.fontSize = fontSize;
	}

	public int getFontSize() {
		return (int) this.fontSize;
	}

	public void setLimitQrCode(boolean limit) {
		this.limitQrCode = limit;
	}

	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public BufferedImage drawReceipt(String journal, BufferedImage qrCode) {
		loadFont();

		// Splits on CRLF or LF; the widest line is picked by character count after
		// JournalUtil.clearLine, then measured in pixels with the regular font.
		List<String> lines = Arrays.asList(journal.split("\r\n|\n"));
		String longestLine = lines.stream().map(JournalUtil::clearLine)
					.max((l1, l2) -> l1.length() - l2.length()).get();

		// This 1x1 image exists only to obtain font metrics; it is replaced once the real size is
		// known.
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = getGraphics(img);
		g2d.setFont(fontRegular);
		FontMetrics fm = g2d.getFontMetrics();

		int width = fm.stringWidth(longestLine);

		// The QR code gets 30 px less than the text width, e.g. text 500 px gives 470, capped to
		// 350 when limiting. Scalr fits the image within that size keeping its aspect ratio, so a
		// square code becomes 470x470.
		int qrCodeSize = width - 30;
		if (limitQrCode && qrCodeSize > MAX_QR_CODE_WIDTH) {
			qrCodeSize = MAX_QR_CODE_WIDTH;
		}
		// Without a QR image, a 1x1 placeholder keeps the height sum and the drawing calls
		// uniform.
		BufferedImage qrCodeScaled = qrCode != null
			? Scalr.resize(qrCode, Scalr.Method.SPEED, qrCodeSize)
			: new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		// Example: font height 27, 40 lines, spacing 2, QR 350 px gives 22*40 + 2*40 + 350 = 1310
		// px.
		int height = (fm.getHeight() - 5) * lines.size() 
						+ (lineSpacing * lines.size()) // custom line spacing
						+ qrCodeScaled.getHeight();

		g2d.dispose();
		img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		g2d = getGraphics(img);
		g2d.setFont(fontRegular);
		fm = g2d.getFontMetrics();
		g2d.setColor(Color.BLACK);

		// The first baseline sits one ascent plus 10 px from the top, so the first line is not
		// clipped.
		int y = fm.getAscent() + 10;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (JournalUtil.isEmphasizedLine(line)) {
				line = JournalUtil.clearLine(line);
				g2d.setFont(fontEmphasized);
				// The emphasized font is stretched twice as tall, so half an ascent of extra room
				// is added before drawing it.
				y += fm.getAscent() / 2;
			} else {
				g2d.setFont(fontRegular);
			}
			// The QR code is centred horizontally. The flagged line itself is not drawn as text; y
			// then moves past the image plus two ascents of gap.
			if (JournalUtil.isQrCodeLine(line)) {
				g2d.drawImage(qrCodeScaled, null, (width - qrCodeScaled.getWidth()) / 2, y);
				y += qrCodeScaled.getHeight() + fm.getAscent() * 2;
			} else {
				if (i == lines.size() - 1 && !journal.contains("{{qr-code}}")) { // always draw qr code if enabled
					g2d.drawImage(qrCodeScaled, null, (width - qrCodeScaled.getWidth()) / 2, y);
					y += qrCodeScaled.getHeight() + fm.getAscent() * 2;
				}
				g2d.drawString(line, 0, y);
				// fm still holds the regular font's metrics, so emphasized lines also advance by
				// the regular ascent minus one, plus lineSpacing.
				y += fm.getAscent() - 1 + lineSpacing;
			}
		}
		g2d.dispose();

		return img;
	}
	
	private static Graphics2D getGraphics(BufferedImage img) {
		Graphics2D g2d = img.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		return g2d;
	}

	/**
	 * Runs only while either font is null. Both fonts are bold and squeezed to 80% width; the
	 * emphasized one is doubled in height. A read failure is logged and leaves the fields null.
	 */
	private void loadFont() {
		if (fontRegular == null || fontEmphasized == null)
			try (InputStream is = AgentConfig.class.getClassLoader().getResourceAsStream("rs/rensania/sdcagent/receipt/IBMPlexMono-Regular.ttf")) {
				Font baseFont = Font.createFont(Font.TRUETYPE_FONT, is);
				LOGGER.debug("Receipt font loaded: " + baseFont);
				fontRegular = baseFont
					.deriveFont(fontSize)
					.deriveFont(Font.BOLD)
					.deriveFont(AffineTransform.getScaleInstance(0.8, 1));
				fontEmphasized = baseFont
					.deriveFont(fontSize)
					.deriveFont(Font.BOLD)
					.deriveFont(AffineTransform.getScaleInstance(0.8, 2));
			} catch (Exception e) {
				LOGGER.error("Failed to load receipt font", e);
			}
	}

}
