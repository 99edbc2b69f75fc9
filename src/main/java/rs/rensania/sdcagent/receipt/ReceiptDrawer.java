/*
 * Lays out a receipt journal as one picture: an optional logo, a barcode at the top or bottom,
 * text lines in a regular or emphasized font, and a QR code drawn where a marker line appears. The
 * Builder collects fonts, spacing, journal text and images. build then measures everything on a
 * scratch Graphics2D, scales the QR code, generates the barcode and replaces each missing image
 * with a 1×1 transparent placeholder, so drawing needs no null checks. drawReceipt paints onto any
 * Graphics2D from a given origin, moving a running y down the page.
 */
package rs.rensania.sdcagent.receipt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

import rs.rensania.opensdc.util.JournalUtil;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;

public class ReceiptDrawer {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptDrawer.class);
	/**
	 * Upper bound in pixels for a resized QR code.
	 */
	private static final int MAX_QR_CODE_WIDTH = 360;
	
	private Font fontRegular;
	private Font fontEmphasized;
	
	private int lineSpacing = 0;
	private boolean adjustQrCode;
	
	private List<String> lines;
	private BufferedImage qrCode;
	private Barcode barCode;
	private BufferedImage logo;
	
	private int width;
	private int height;
	
	private ReceiptDrawer(Builder builder) {
		
		this.fontRegular = builder.fontRegular;
		this.fontEmphasized = builder.fontEmphasized;
		this.lineSpacing = builder.lineSpacing;
		this.adjustQrCode = builder.adjustQrCode;
		this.lines = builder.lines;
		this.qrCode = builder.qrCode;
		this.barCode = builder.barCode;
		this.logo = builder.logo;
		this.width = builder.width;
		this.height = builder.height;
	}
	
	public void drawReceipt(Graphics2D g2d, int x, int y) {
		
		handleGraphics(g2d);
		g2d.setFont(this.fontRegular);
		FontMetrics fm = g2d.getFontMetrics();
		g2d.setColor(Color.BLACK);
		// The first baseline sits one ascent plus 10 px below the origin.
		int yy = y + fm.getAscent() + 10;
		int xx = x;
		
		if (this.logo != null) {
			
			BufferedImage logoResized = this.logo;
			
			// The logo is only ever shrunk: a logo wider than the receipt is scaled to its width,
			// and a narrower one is centered as is.
			if (this.logo.getWidth() > this.width)
				logoResized = Scalr.resize(this.logo, Scalr.Mode.FIT_TO_WIDTH, this.width, new BufferedImageOp[0]);
		
			g2d.drawImage(logoResized, null, xx + (this.width - logoResized.getWidth()) / 2, yy);
			yy += logoResized.getHeight() + fm.getAscent() * 2;
		}
		
		// A missing or failed barcode is a 1×1 placeholder positioned at Bottom, so this branch
		// runs only for a generated barcode requested at Top.
		if (this.barCode.position == InvoiceRequestAgent.JournalOptions.Identification.Position.Top) {
			
			g2d.drawImage(this.barCode.image, null, xx + (this.width - this.barCode.image.getWidth()) / 2, yy);
			yy += this.barCode.image.getHeight() + fm.getAscent();	
		}
		
		for(int i = 0; i < this.lines.size(); i++) {
		
			String line = this.lines.get(i);
			
			// Emphasis is detected on the raw line, and its marker is stripped before the QR check
			// and the drawing. The extra gap uses the regular font's ascent held in fm.
			if (JournalUtil.isEmphasizedLine(line)) {
				
				line = JournalUtil.clearLine(line);
				g2d.setFont(this.fontEmphasized);
				
				yy = (yy + fm.getAscent() / 2 + this.lineSpacing);
			} else {
			
				g2d.setFont(this.fontRegular);
			}
			
			// The marker line is replaced by the centered QR image, followed by two ascents of
			// space.
			if (JournalUtil.isQrCodeLine(line)) {
				
				g2d.drawImage(this.qrCode, null, xx + (this.width - this.qrCode.getWidth()) / 2 , yy);
				yy += this.qrCode.getHeight() + fm.getAscent() * 2;
			} else {
				
				g2d.drawString(line, xx, yy);
				// Text lines advance by one ascent less a pixel, plus lineSpacing.
				yy += fm.getAscent() - 1 + this.lineSpacing;
			}
		}
	
		if (this.barCode.position == InvoiceRequestAgent.JournalOptions.Identification.Position.Bottom) {
			
			g2d.drawImage(this.barCode.image, null, xx + (this.width - this.barCode.image.getWidth()) / 2, yy);
		}
	}
	
	/**
	 * Applied both to the builder's scratch graphics and to the target, so fractional metrics
	 * match between measuring and drawing.
	 */
	private static void handleGraphics(Graphics2D g2d) {
		
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}
	
	public int getReceiptWidth() { return this.width; }
	
	/**
	 * The height is the builder's estimate, not the y that drawReceipt actually reaches.
	 */
	public int getReceiptHeight() { return this.height; }

	@Override
	public String toString() {
		
		return String.format(
			"ReceiptDrawer [fontRegular=%s, fontEmphasized=%s, lineSpacing=%s, adjustQrCode=%s, width=%s, height=%s]",
			this.fontRegular, this.fontEmphasized, this.lineSpacing, this.adjustQrCode, this.width, this.height);
	}
	
	public static Builder builder() { return new Builder(); }
	
	private static class Barcode {
		
		private BufferedImage image;
		private InvoiceRequestAgent.JournalOptions.Identification.Position position;
		
		public Barcode(BufferedImage image, InvoiceRequestAgent.JournalOptions.Identification.Position position) {
			
			// A null image becomes a 1×1 transparent image and a null position becomes Bottom;
			// this is how a missing or failed barcode is represented.
			this.image = image != null ? image : new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			this.position = position != null ? position : InvoiceRequestAgent.JournalOptions.Identification.Position.Bottom;
		}
	}
	
	public static final class Builder {
		
		private Font fontRegular;
	    private Font fontEmphasized;
		
		private int lineSpacing;
		private boolean adjustQrCode;
		
		private List<String> lines = Collections.emptyList();
		private InvoiceRequestAgent.JournalOptions.Identification identification;
		private BufferedImage qrCode;
		private Barcode barCode;
		private BufferedImage logo;
		
		private int width;
		private int height;
		
		/**
		 * Scratch graphics used only to obtain font metrics; build disposes it.
		 */
		private Graphics2D dummieGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		
		private Builder() { handleGraphics(dummieGraphics); }
		
		private FontMetrics getFontMetrics(Font font) {
		
			dummieGraphics.setFont(font);
			return dummieGraphics.getFontMetrics();
		}
		
		private int calculateReceiptWidth() {
			
		    // Picks the line with the most characters after markers are cleared and measures only
		    // that line in the regular font. The default empty list makes get() throw, so
		    // withJournal must be called first.
		    String longestLine = this.lines.stream().map(JournalUtil::clearLine).max(Comparator.comparing(String::length)).get();
		    return getFontMetrics(this.fontRegular).stringWidth(longestLine);
		}

		private int calculateReceiptHeight() {
			
			// Example: 10 lines with 2 emphasized, ascents 12 and 14, spacing 2, QR 200, barcode
			// 100, logo 1 gives 120+28+20+200+100+1+48 = 517.
			long emphasizedLinesCount = this.lines.stream().filter(JournalUtil::isEmphasizedLine).count();
			FontMetrics fmRegular = getFontMetrics(this.fontRegular);
			FontMetrics fmEmphasized = getFontMetrics(this.fontEmphasized);
			
			return (int)(fmRegular.getAscent() * this.lines.size() + 
				fmEmphasized.getAscent() * emphasizedLinesCount + 
				this.lineSpacing * this.lines.size() + 
				this.qrCode.getHeight() + 
				this.barCode.image.getHeight() + 
				this.logo.getHeight() + 
				fmRegular.getAscent() * 4);
		}
		
		/**
		 * A null QR code becomes a 1×1 image, and it is left unscaled when adjusting is off.
		 * Otherwise it is scaled to fit receipt width minus 10, capped at 360: width 300 gives
		 * 290, width 500 gives 360. A resize failure yields the placeholder.
		 */
		private BufferedImage processQrCode(BufferedImage qrCode, int width) {
			
			if (qrCode == null) return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			if (!this.adjustQrCode) return qrCode;
			
			int qrCodeWidth = width - 10;
			if (qrCodeWidth > MAX_QR_CODE_WIDTH) qrCodeWidth = MAX_QR_CODE_WIDTH;
			
			try { 
				return Scalr.resize(qrCode, Scalr.Method.SPEED, qrCodeWidth, new BufferedImageOp[0]); } 
			catch (Exception e) {
				LOGGER.error("Failed to resize QR code", e);
				return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			}
		}
		
		/**
		 * A missing identification or identifier, or any exception from the generator, yields the
		 * placeholder barcode. A real barcode is requested at the full receipt width and 80 px
		 * high.
		 */
		private Barcode createBarcode(InvoiceRequestAgent.JournalOptions.Identification identification) {
			
			if (identification == null || identification.getIdentifier() == null)
				return new Barcode(null, null);
			
			BarcodeGenerator generator = BarcodeGenerator.create(identification.getFormat());
			
			try {
				
				final int BARCODE_HEIGHT = 80;
				BufferedImage image = generator.generate(identification.getIdentifier(), this.width, BARCODE_HEIGHT, getFontMetrics(this.fontRegular));
				return new Barcode(image, identification.getPosition());
			} catch (Exception e) {
				LOGGER.warn("Failed to generate barcode", e);
				return new Barcode(null, null);
			}
		}
		
		public Builder withFontRegular(Font fontRegular) {
			this.fontRegular = fontRegular;
			return this;
		}

		public Builder withFontEmphasized(Font fontEmphasized) {
			this.fontEmphasized = fontEmphasized;
			return this;
		}
		
		public Builder withLineSpacing(int lineSpacing) {
			this.lineSpacing = lineSpacing;
			return this;
		}
		
		public Builder withAdjustQrCode(boolean adjustQrCode) {
			this.adjustQrCode = adjustQrCode;
			return this;
		}
		
		public Builder withJournal(String journal) {
			
			// Splits on CRLF or LF; String.split drops trailing empty lines.
			this.lines = Arrays.asList(journal.split("\r\n|\n"));
			return this;
		}
		
		public Builder withQrCode(BufferedImage qrCode) {
			this.qrCode = qrCode;
			return this;
		}
		
		public Builder withIdentification(InvoiceRequestAgent.JournalOptions.Identification identification) {
			this.identification = identification;
			return this;
		}
		
		public Builder withLogo(BufferedImage logo) {
			this.logo = logo;
			return this;
		}
		public ReceiptDrawer build() {
			
			Assert.notNull(this.lines, "Journal can't be empty");
			Assert.notNull(this.fontRegular, "Regular font can't be null");
			Assert.notNull(this.fontEmphasized, "Emphasized font can't be null");
			
			// The order matters. Width feeds the QR resize and the barcode, and height reads the
			// final QR, barcode and logo sizes. Dispose follows the last font-metric lookup.
			this.width = calculateReceiptWidth();
			this.qrCode = processQrCode(this.qrCode, this.width);
			this.barCode = createBarcode(identification);
			
			if (this.logo == null) this.logo = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			
			this.height = calculateReceiptHeight();
			dummieGraphics.dispose();
			
			return new ReceiptDrawer(this);
		}
	}
}
