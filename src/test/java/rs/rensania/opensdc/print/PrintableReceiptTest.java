/*
 * Renders a PrintableReceipt onto an in-memory image and checks that it has exactly one page and
 * leaves marks. The text mixes plain journal lines, a {{qr-code}} line and a line wrapped in !{{
 * }}!. The receipt is given a QR image plus regular and emphasized fonts.
 */
package rs.rensania.opensdc.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.junit.jupiter.api.Test;

import rs.rensania.opensdc.util.QRCodeGenerator;

class PrintableReceiptTest {

	@Test
	void drawsTheJournalWithItsQrCode() throws Exception {
		FontRegistry.FontEntry font = FontRegistry.getDefaultMonospacedFont();
		PrintableReceipt receipt = new PrintableReceipt("=========== ФИСКАЛНИ РАЧУН ===========\nПИБ:                100000000\n{{qr-code}}\n!{{Укупно: 100,00}}!");
		receipt.setFont(font.getFontRegular(20, true));
		receipt.setFontEmphasized(font.getFontEmphasized(20, true));
		receipt.setQrCode(new QRCodeGenerator(0, 3).createImage("https://sdc.test/v/?vl=1"));
		receipt.setAdjustQrCode(true);

		BufferedImage page = new BufferedImage(700, 1200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		// New TYPE_INT_RGB pixels are black, so the page is painted white first; otherwise every
		// pixel would count as dark.
		g.fillRect(0, 0, page.getWidth(), page.getHeight());

		assertEquals(Printable.PAGE_EXISTS, receipt.print(g, new PageFormat(), 0));
		assertEquals(Printable.NO_SUCH_PAGE, receipt.print(g, new PageFormat(), 1));

		int dark = 0;
		for (int x = 0; x < page.getWidth(); x++)
			for (int y = 0; y < page.getHeight(); y++)
				if ((page.getRGB(x, y) & 0xFF) < 128) dark++;
		assertTrue(dark > 5000, "dark pixels: " + dark);
		assertEquals("IBM Plex Mono", FontRegistry.IBM_PLEX.getFamily());
	}
}
