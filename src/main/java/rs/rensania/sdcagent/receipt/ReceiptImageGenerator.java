/*
 * Renders a text journal, with optional QR code, identification and logo, into one ARGB image by
 * letting a ReceiptDrawer size and draw the receipt and adding the configured margins around it.
 * The image can also be cut into horizontal strips no taller than 100 px. Fonts default to the
 * registry's monospaced regular and emphasized fonts on first use, and the setters are meant to be
 * called before a render so the next image uses them.
 */
package rs.rensania.sdcagent.receipt;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import rs.rensania.opensdc.print.FontRegistry;
import rs.rensania.sdcagent.model.InvoiceRequestAgent;

public class ReceiptImageGenerator {

	private static final int MAX_PART_HEIGHT = 100;

	private Font fontRegular;
	private Font fontEmphasized;
	private int lineSpacing = 0;
	private int leftMargin = 0;
	/**
	 * Only the top margin defaults to non-zero; setMargins overwrites all four.
	 */
	private int topMargin = 10;
	private int rightMargin = 0;
	private int bottomMargin = 0;
	private boolean adjustQrCode;
	/**
	 * Zero keeps the fonts at their own size.
	 */
	private int fontSize = 0;

	public BufferedImage generateReceiptImage(String journal, BufferedImage qrCode,
			InvoiceRequestAgent.JournalOptions.Identification identification, BufferedImage logo) {
		if (fontRegular == null) {
			fontRegular = FontRegistry.getDefaultMonospacedFont().getFontRegular(true);
		}
		if (fontEmphasized == null) {
			fontEmphasized = FontRegistry.getDefaultMonospacedFont().getFontEmphasized(true);
		}
		// deriveFont replaces the stored fonts, so a size set once stays in effect even after
		// fontSize is later set back to 0.
		if (fontSize > 0) {
			fontRegular = fontRegular.deriveFont((float) fontSize);
			fontEmphasized = fontEmphasized.deriveFont((float) fontSize);
		}
		ReceiptDrawer receiptDrawer = ReceiptDrawer.builder()
				.withJournal(journal)
				.withFontRegular(fontRegular)
				.withFontEmphasized(fontEmphasized)
				.withLineSpacing(lineSpacing)
				.withQrCode(qrCode)
				.withAdjustQrCode(adjustQrCode)
				.withIdentification(identification)
				.withLogo(logo)
				.build();

		// Example: a drawer width of 300 with margins 5 and 5 gives an image 310 px wide.
		BufferedImage img = new BufferedImage(
				receiptDrawer.getReceiptWidth() + leftMargin + rightMargin,
				receiptDrawer.getReceiptHeight() + topMargin + bottomMargin, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();
		receiptDrawer.drawReceipt(g2d, leftMargin, topMargin);
		g2d.dispose();
		return img;
	}

	/**
	 * getSubimage strips share pixel data with the full image. Example: height 250 gives strips of
	 * 100, 100 and 50.
	 */
	public List<BufferedImage> generateReceiptImageParts(String journal, BufferedImage qrCode,
			InvoiceRequestAgent.JournalOptions.Identification identification, BufferedImage logo) {
		BufferedImage img = generateReceiptImage(journal, qrCode, identification, logo);
		List<BufferedImage> parts = new ArrayList<>();

		int partHeight = img.getHeight() > MAX_PART_HEIGHT ? MAX_PART_HEIGHT : img.getHeight();
		int partWidth = img.getWidth();

		int rest = img.getHeight();
		int position = 0;
		while (rest > 0) {
			BufferedImage part = img.getSubimage(0, position, partWidth, partHeight);
			parts.add(part);

			position += partHeight;
			rest -= partHeight;
			// Shrinking the last strip to the remaining rows keeps getSubimage inside the image,
			// where it would otherwise throw.
			if (rest < partHeight) {
				partHeight = rest;
			}
		}
		return parts;
	}

	/**
	 * Text-only receipt, with no QR code, identification or logo.
	 */
	public BufferedImage generateReceiptImage(String journal) {
		return generateReceiptImage(journal, null, null, null);
	}

	public void setFontRegular(Font fontRegular) {
		this.fontRegular = fontRegular;
	}

	public void setFontEmphasized(Font fontEmphasized) {
		this.fontEmphasized = fontEmphasized;
	}

	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public void setMargins(int left, int top, int right, int bottom) {
		this.leftMargin = left;
		this.topMargin = top;
		this.rightMargin = right;
		this.bottomMargin = bottom;
	}

	public void setAdjustQrCode(boolean adjustQrCode) {
		this.adjustQrCode = adjustQrCode;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

}
