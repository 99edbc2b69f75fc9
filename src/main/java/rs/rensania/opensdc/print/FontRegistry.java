/*
 * Static registry of the bundled fonts and of the monospaced FontEntry choices, whose list is
 * built once at class initialization and cannot be modified. The list starts with IBM Plex, adds
 * Consolas, Courier New and Lucida Console when they are installed, and ends with Java's logical
 * Monospaced font, so it always holds at least two entries. Callers pick an entry and ask it for
 * plain or emphasized, bold or regular variants.
 */
package rs.rensania.opensdc.print;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import rs.rensania.opensdc.ui.SplashScreen;

// bundled fonts: Roboto Condensed for the UI, IBM Plex Mono (and installed monospaced fonts) for receipts
public final class FontRegistry {

	public static final Font ROBOTO = SplashScreen.loadFont("font/Roboto-Condensed.ttf");
	public static final Font IBM_PLEX = SplashScreen.loadFont("font/IBMPlexMono-Regular.ttf");
	public static final Font MONOSPACED = new Font(Font.MONOSPACED, Font.PLAIN, 20);

	/**
	 * Draws IBM Plex at 0.8 of its width while the other entries stay unscaled. It must be
	 * declared before MONOSPACED_FONTS, because static fields initialize in order and the list
	 * copies it.
	 */
	private static final FontEntry DEFAULT = new FontEntry(IBM_PLEX, "IBM Plex", 20, 0.8, 1, 1);
	private static final List<FontEntry> MONOSPACED_FONTS = createMonospacedFonts();

	private FontRegistry() {}

	private static List<FontEntry> createMonospacedFonts() {
		List<FontEntry> fonts = new ArrayList<>(Collections.singletonList(DEFAULT));
		// Headless mode skips the font query, leaving only IBM Plex and Monospaced.
		List<String> installed = GraphicsEnvironment.isHeadless() ? Collections.emptyList()
				: Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		for (String name : Arrays.asList("Consolas", "Courier New", "Lucida Console"))
			if (installed.contains(name))
				fonts.add(new FontEntry(new Font(name, Font.PLAIN, 20), name, 20, 1, 1, 1));
		fonts.add(new FontEntry(MONOSPACED, "Monospaced", 20, 1, 1, 1));
		return Collections.unmodifiableList(fonts);
	}

	public static List<FontEntry> getMonospacedFonts() { return MONOSPACED_FONTS; }

	public static Optional<FontEntry> getMonospacedFontByName(String name) {
		// Exact, case-sensitive match on the display name; an unknown name gives an empty
		// Optional.
		return MONOSPACED_FONTS.stream().filter(f -> f.getName().equals(name)).findFirst();
	}

	public static FontEntry getDefaultMonospacedFont() { return DEFAULT; }

	public static class FontEntry {

		private final Font font;
		private final String name;
		private final int size;
		private final double scaleX;
		private final double scaleY;
		private final int lineSpacing;

		public FontEntry(Font font, String name, int size, double scaleX, double scaleY, int lineSpacing) {
			this.font = font;
			this.name = name;
			this.size = size;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.lineSpacing = lineSpacing;
		}

		public Font getFontRegular(boolean bold) { return getFontRegular(size, bold); }

		public Font getFontRegular(int size, boolean bold) { return derive(size, bold, 1); }

		// double height, as the journal's emphasized lines
		public Font getFontEmphasized(boolean bold) { return getFontEmphasized(size, bold); }

		public Font getFontEmphasized(int size, boolean bold) { return derive(size, bold, 2); }

		/**
		 * Sets style and size, then applies the scale; height 2 doubles only the vertical factor,
		 * so emphasized IBM Plex is scaled 0.8 wide by 2.0 high.
		 */
		private Font derive(int size, boolean bold, int height) {
			return font.deriveFont(bold ? Font.BOLD : Font.PLAIN, (float) size)
					.deriveFont(AffineTransform.getScaleInstance(scaleX, scaleY * height));
		}

		public int getLineSpacing() { return lineSpacing; }

		public String getName() { return name; }

		@Override
		public String toString() { return name; }
	}
}
